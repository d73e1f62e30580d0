/*
 * Maps a list index to its item's content type through the given per-item function.
 */
package com.raltaro.radio

import kotlin.jvm.internal.Lambda

class SecondaryLazyItemsContentTypeLambda(
    private val contentType: (GenreStations) -> Any?,
    private val items: List<GenreStations>
) : Lambda<Any?>(1), (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
