/*
 * Turns a per-string contentType function into an index lookup over items; an out-of-range index
 * throws.
 */
package com.raltaro.radio

internal class BlacklistItemsContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
