/*
 * Maps an index to key(items[index]); an out-of-range index throws.
 */
package com.raltaro.radio

class LazyItemsDefault2(private val key: Function1<TrackHistory, Any>, private val items: List<TrackHistory>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
