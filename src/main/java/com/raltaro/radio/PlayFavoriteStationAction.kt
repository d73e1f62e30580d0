/*
 * Makes the favourites list the navigation playlist under the favourites label, then starts
 * playback of the given station.
 */
package com.raltaro.radio

import com.raltaro.radio.data.RadioStation

internal class PlayFavoriteStationAction(private val radioPlayerManager: RadioPlayerManager, private val favoriteStations: List<RadioStation>, private val station: RadioStation) : Function0<Unit> {
    override fun invoke() {
        radioPlayerManager.setNavigationPlaylistFromApp(favoriteStations, "Избранное")
        radioPlayerManager.playStation(station)
    }
}
