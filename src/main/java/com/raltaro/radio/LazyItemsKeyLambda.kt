/*
 * Turns a per-item key function into an index-based one that looks up items[index].
 */
package com.raltaro.radio

import kotlin.jvm.internal.Lambda

class LazyItemsKeyLambda(
    private val key: (GenreStations) -> Any?,
    private val items: List<GenreStations>
) : Lambda<Any?>(1), (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
