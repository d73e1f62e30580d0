/*
 * Turns an index into a key by calling the key function with the index and the station stored
 * there.
 */
package com.raltaro.radio

import com.raltaro.radio.data.RadioStation

class GenreItemKeyProvider(
    private val key: (Int, RadioStation) -> Any,
    private val items: List<RadioStation>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(index, item)
    }
}
