/*
 * Fetches stations for a genre tag through the view model's Firebase API; errors reach the caller.
 */
package com.raltaro.radio

import com.raltaro.radio.data.RadioStation
import kotlinx.coroutines.coroutineScope

internal suspend fun MainViewModel.loadGenreStationsByTag(genre: String): List<RadioStation> =
    coroutineScope { firebaseApi.getStationsByTag(genre, 20, 0) }
