/*
 * Orders stations by a previous comparator, then breaks its ties by comparing station names.
 */
package com.raltaro.radio

import com.raltaro.radio.data.RadioStation

class NameThenComparator<T>(
    private val previous: Comparator<RadioStation>
) : Comparator<RadioStation> {

    override fun compare(a: RadioStation, b: RadioStation): Int {
        val result = previous.compare(a, b)
        if (result != 0) return result

        return compareValues(a.name, b.name)
    }
}
