/*
 * Turns an item-based key function into a lookup by index into items.
 */
package com.raltaro.radio

class ItemKey(
    private val key: (Any) -> Any,
    private val items: List<String>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
