/*
 * Sets the recent-stations list as the navigation playlist under the history label, then plays the
 * given station.
 */
package com.raltaro.radio

import com.raltaro.radio.data.RadioStation

internal class PlayRecentStationAction(private val radioPlayerManager: RadioPlayerManager, private val recentStations: List<RadioStation>, private val station: RadioStation) : Function0<Unit> {
    override fun invoke() {
        radioPlayerManager.setNavigationPlaylistFromApp(recentStations, "История")
        radioPlayerManager.playStation(station)
    }
}
