/*
 * Maps an index to a null content type after reading the item there.
 */
package com.raltaro.radio

class RecentStationsIndexedDefaultContentType(
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
