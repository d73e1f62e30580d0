/*
 * Fetches stations for a genre name from the view model's firebaseStorage; any exception reaches
 * the caller.
 */
package com.raltaro.radio

import com.raltaro.radio.data.RadioStation
import kotlinx.coroutines.coroutineScope

internal suspend fun MainViewModel.loadGenreStationsFromFirebase(genreName: String): List<RadioStation> =
    coroutineScope { firebaseStorage.getStationsByGenreFromFirebase(genreName, 20, 0) }
