/*
 * Maps a list index to its item's key through the given per-item function.
 */
package com.raltaro.radio

import kotlin.jvm.internal.Lambda

class SecondaryLazyItemsKeyLambda(
    private val key: (GenreStations) -> Any?,
    private val items: List<GenreStations>
) : Lambda<Any?>(1), (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
