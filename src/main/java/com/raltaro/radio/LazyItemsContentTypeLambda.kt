/*
 * Adapts a per-item content-type function to an index-based one by reading items[index] first.
 */
package com.raltaro.radio

import kotlin.jvm.internal.Lambda

class LazyItemsContentTypeLambda(
    private val contentType: (GenreStations) -> Any?,
    private val items: List<GenreStations>
) : Lambda<Any?>(1), (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
