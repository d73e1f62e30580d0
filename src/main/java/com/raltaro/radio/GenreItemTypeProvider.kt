/*
 * Returns null for every index after still reading that index from the list.
 */
package com.raltaro.radio

import com.raltaro.radio.data.RadioStation

class GenreItemTypeProvider(
    private val items: List<RadioStation>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        // Items have no content type
        return null
    }
}
