/*
 * Binds one station to the click handler so it can run as a no-argument callback.
 */
package com.raltaro.radio

import com.raltaro.radio.data.RadioStation

internal class StationListClickCallback(
    private val onStationClick: (RadioStation) -> Unit,
    private val station: RadioStation
) : () -> Unit {
    override fun invoke() {
        onStationClick(station)
    }
}
