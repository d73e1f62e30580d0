/*
 * Fetches stations for a genre URL via the server API; errors reach the caller.
 */
package com.raltaro.radio

import com.raltaro.radio.data.RadioStation
import kotlinx.coroutines.coroutineScope

internal suspend fun MainViewModel.loadGenreStationsByUrl(genreUrl: String): List<RadioStation> =
    coroutineScope { myServerApi.getStationsByGenre(genreUrl, 0, 20) }
