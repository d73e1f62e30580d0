/*
 * Orders stations by a previous comparator and breaks its ties by descending click count.
 */
package com.raltaro.radio

import com.raltaro.radio.data.RadioStation

class ClickcountThenComparator<T>(
    private val previous: Comparator<RadioStation>
) : Comparator<RadioStation> {

    override fun compare(a: RadioStation, b: RadioStation): Int {
        val result = previous.compare(a, b)
        if (result != 0) return result

        // Null counts sort as zero, and comparing b to a puts more clicks first.
        return compareValues(b.clickcount ?: 0, a.clickcount ?: 0)
    }
}
