package com.raltaro.radio

import com.raltaro.radio.data.RadioStation

class VotesDescendingComparator<T> : Comparator<RadioStation> {
    override fun compare(a: RadioStation, b: RadioStation): Int {
        // Highest votes first; null votes count as 0.
        return compareValues(b.votes ?: 0, a.votes ?: 0)
    }
}
