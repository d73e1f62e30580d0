/*
 * Plays a tapped station after pointing the navigation playlist at its genre's current station
 * list in the view model.
 */
package com.raltaro.radio

import com.raltaro.radio.data.RadioStation

class StationPlaybackHandler(
    private val genreStations: GenreStations,
    private val useGroupedData: Boolean,
    private val viewModel: MainViewModel,
    private val radioPlayerManager: RadioPlayerManager
) : (RadioStation) -> Unit {
    override fun invoke(station: RadioStation) {
        val genre = genreStations.genre
        val filteredStations = if (useGroupedData) {
            // Reads the latest list from view model state by genre name, not the stations captured
            // when the handler was made.
            viewModel.groupedStationsByCountry.value.find { it.genre == genre }?.stations ?: emptyList()
        } else {
            viewModel.stationsByGenre.value.find { it.genre == genre }?.stations ?: emptyList()
        }
        // With no matching genre or an empty list, the playlist is left as it was but the station
        // still plays.
        if (filteredStations.isNotEmpty()) {
            radioPlayerManager.setNavigationPlaylistFromApp(filteredStations, genre)
        }
        radioPlayerManager.playStation(station)
    }
}
