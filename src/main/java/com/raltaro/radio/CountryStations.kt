/*
 * Fetches stations for a country code through the view model's server API; errors reach the
 * caller.
 */
package com.raltaro.radio

import com.raltaro.radio.data.RadioStation
import kotlinx.coroutines.coroutineScope

internal suspend fun MainViewModel.loadCountryStations(code: String): List<RadioStation> =
    coroutineScope { myServerApi.getStationsByCountry(code, 0, 20) }
