/*
 * A no-argument action that passes its stored station to the click callback.
 */
package com.raltaro.radio

import com.raltaro.radio.data.RadioStation

internal class RecentStation1ClickAction(
    private val onStationClick: (RadioStation) -> Unit,
    private val station: RadioStation
) : Function0<Unit> {
    override fun invoke() {
        onStationClick(station)
    }
}
