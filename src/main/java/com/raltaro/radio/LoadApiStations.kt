/*
 * Loads the screen's genre stations through MyServerApi, turning any thrown Exception into an
 * empty list.
 */
package com.raltaro.radio

import com.raltaro.radio.data.RadioStation

private suspend fun loadApiStations(screen: GenreCountriesAutoScreen): List<RadioStation> {
    return try {
        MyServerApi(screen.carContext.applicationContext)
            .getStationsByGenre(screen.genre, 0, 100)
    } catch (e: Exception) { emptyList() }
}
