/*
 * Turns a per-string key function into an index lookup over items.
 */
package com.raltaro.radio

internal class BlacklistItemsKey(
    private val key: (String) -> Any,
    private val items: List<String>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
