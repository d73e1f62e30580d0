/*
 * Groups the per-genre and flat station lists, the chosen main genre, view mode, loading flag and
 * the genres shown.
 */
package com.raltaro.radio

import com.raltaro.radio.data.RadioStation

data class GenreStationsViewState(
    val stationsByGenre: List<GenreStations>,
    val stations: List<RadioStation>,
    val selectedMainGenre: String?,
    val subGenreViewMode: MainViewModel.SubGenreViewMode,
    val isLoading: Boolean,
    val genresToDisplay: List<GenreStations>,
)
