/*
 * Turns an item-based content-type function into a lookup by index into items.
 */
package com.raltaro.radio

class ItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<String>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
