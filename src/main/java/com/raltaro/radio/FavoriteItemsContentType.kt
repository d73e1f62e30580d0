/*
 * Turns a per-station contentType function into an index lookup over items; an out-of-range index
 * throws.
 */
package com.raltaro.radio

import com.raltaro.radio.data.RadioStation

internal class FavoriteItemsContentType(
    private val contentType: (RadioStation) -> Any?,
    private val items: List<RadioStation>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
