/*
 * Starts a tapped station, first syncing the navigation playlist with the genre's latest list from
 * the view model.
 */
package com.raltaro.radio

import com.raltaro.radio.data.RadioStation

class SecondaryStationPlaybackHandler(
    private val genreStations: GenreStations,
    private val useGroupedData: Boolean,
    private val viewModel: MainViewModel,
    private val radioPlayerManager: RadioPlayerManager
) : (RadioStation) -> Unit {
    override fun invoke(station: RadioStation) {
        val genre = genreStations.genre
        val filteredStations = if (useGroupedData) {
            // useGroupedData picks the country-grouped list or the genre list, and the first entry
            // whose genre matches exactly is used.
            viewModel.groupedStationsByCountry.value.find { it.genre == genre }?.stations ?: emptyList()
        } else {
            viewModel.stationsByGenre.value.find { it.genre == genre }?.stations ?: emptyList()
        }
        // An empty or missing list leaves the previous playlist in place, yet playback still
        // starts.
        if (filteredStations.isNotEmpty()) {
            radioPlayerManager.setNavigationPlaylistFromApp(filteredStations, genre)
        }
        radioPlayerManager.playStation(station)
    }
}
