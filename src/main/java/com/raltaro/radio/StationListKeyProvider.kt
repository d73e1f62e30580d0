/*
 * Produces a key for an index by handing the index and its station to the key function.
 */
package com.raltaro.radio

import com.raltaro.radio.data.RadioStation

class StationListKeyProvider(
    private val key: (Int, RadioStation) -> Any,
    private val items: List<RadioStation>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val station = items[index]
        return key(index, station)
    }
}
