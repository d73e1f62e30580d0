/*
 * Looks up the station behind a history track by comparing its stationId with each stationuuid,
 * checking favourites before recent stations. A found station is played with its own list set as
 * the navigation playlist. If no list matches, a short toast reports that the station was not
 * found.
 */
package com.raltaro.radio

import android.content.Context
import android.widget.Toast

import com.raltaro.radio.data.RadioStation

internal class PlayTrackStationAction(private val favoriteStations: List<RadioStation>, private val recentStations: List<RadioStation>, private val radioPlayerManager: RadioPlayerManager, private val context: Context, private val useRussianStrings: Boolean, private val track: TrackHistory) : Function0<Unit> {
    override fun invoke() {
        // Because favourites are searched first, a station held in both lists is taken from there.
        val station = favoriteStations.find { it.stationuuid == track.stationId }
            ?: recentStations.find { it.stationuuid == track.stationId }
        if (station != null) {
            // Navigate within favourites if the station is there, otherwise within history
            val categoryName = if (favoriteStations.any { it.stationuuid == station.stationuuid }) "Избранное" else "История"
            val categoryStations = if (categoryName == "Избранное") favoriteStations else recentStations
            radioPlayerManager.setNavigationPlaylistFromApp(categoryStations, categoryName)
            radioPlayerManager.playStation(station)
        } else {
            // The flag chooses a fixed Russian text over the localized resource string.
            val stationNotFoundStr = if (useRussianStrings) {
                "Станция не найдена"
            } else {
                context.getString(R.string.station_not_found)
            }
            Toast.makeText(context, stationNotFoundStr, Toast.LENGTH_SHORT).show()
        }
    }
}
