/*
 * Maps an index to contentType(items[index]), which may be null; an out-of-range index throws.
 */
package com.raltaro.radio

class LazyItemsDefault3(private val contentType: Function1<TrackHistory, Any?>, private val items: List<TrackHistory>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
