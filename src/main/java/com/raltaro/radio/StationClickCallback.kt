/*
 * A no-argument callback that passes its fixed station to the click handler when invoked.
 */
package com.raltaro.radio

import com.raltaro.radio.data.RadioStation

internal class StationClickCallback(
    private val station: RadioStation,
    private val onStationClick: (RadioStation) -> Unit
) : () -> Unit {
    override fun invoke() {
        onStationClick(station)
    }
}
