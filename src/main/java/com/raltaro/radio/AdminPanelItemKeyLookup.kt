/*
 * Turns an item key function into a lookup by list index.
 */
package com.raltaro.radio

private class AdminPanelItemKeyLookup(
    private val key: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
