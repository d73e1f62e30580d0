/*
 * Sorts stations by votes from highest to lowest; null votes count as zero.
 */
package com.raltaro.radio

import com.raltaro.radio.data.RadioStation

class VotesDescendingComparator : Comparator<RadioStation> {
    override fun compare(a: RadioStation, b: RadioStation): Int {
        return compareValues(b.votes ?: 0, a.votes ?: 0)
    }
}
