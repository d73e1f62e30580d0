/*
 * Gives each lazy-list row a key computed by the supplied function from its index and item.
 */
package com.raltaro.radio

@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
internal class StationsListItemsIndexedKey(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
