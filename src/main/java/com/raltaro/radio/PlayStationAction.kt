/*
 * Wraps a station and player manager as a no-argument callback that plays that station.
 */
package com.raltaro.radio

import com.raltaro.radio.data.RadioStation

class PlayStationAction(
    private val station: RadioStation,
    private val radioPlayerManager: RadioPlayerManager
) : () -> Unit {
    override fun invoke() {
        radioPlayerManager.playStation(station)
    }
}
