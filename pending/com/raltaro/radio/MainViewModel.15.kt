package com.raltaro.radio

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.raltaro.radio.data.RadioStation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var storageManager: StorageManager
    private lateinit var myServerApi: MyServerApi
    private lateinit var _stationsByGenre: MutableStateFlow<List<GenreStations>>
    private lateinit var _isLoading: MutableStateFlow<Boolean>
    private lateinit var _selectedGenre: MutableStateFlow<String>
    private lateinit var _activeGenres: MutableStateFlow<List<String>>

    // Loads the active genres for one country, groups and filters the stations,
    // then publishes and caches the result.
    fun filterByCountry(countryCode: String, language: String, bitrate: Int, loadMore: Boolean) {
        viewModelScope.launch {
            _isLoading.value = true
            _selectedGenre.value = countryCode

            try {
                // Entries made of two uppercase letters are country codes, not genres
                val genres = _activeGenres.value.filterNot { genre ->
                    genre.length == 2 && genre.all { it.isLetter() && it.isUpperCase() }
                }

                val allStations = mutableListOf<RadioStation>()
                // Keyed by stationuuid, so a station returned for several genres is kept once, in
                // the order first seen.
                val seenIds = mutableSetOf<String>()
                for (genre in genres) {
                    try {
                        // Only the first page of 20 is fetched per genre, and a null result counts
                        // as empty.
                        val result = myServerApi.getStationsByCountryAndGenre(countryCode, genre, 0, 20)
                            ?: emptyList()
                        for (station in result) {
                            if (!seenIds.contains(station.stationuuid)) {
                                seenIds.add(station.stationuuid)
                                allStations.add(station)
                            }
                        }
                    } catch (e: Exception) {
                        // A failing genre is skipped
                    }
                }

                val grouped = mutableListOf<GenreStations>()
                for (genre in genres) {
                    // Groups match tags by substring, so one station can sit in several groups,
                    // and stations whose tags name no genre are dropped.
                    val matching = allStations.filter { it.tags?.contains(genre, ignoreCase = true) == true }
                    if (matching.isNotEmpty()) {
                        // The third argument is true once a group reaches the page size of 20.
                        grouped.add(GenreStations(genre, matching, matching.size >= 20, 1, false))
                    }
                }

                // Groups emptied by the language or bitrate filters are removed.
                val filtered = grouped.map { group ->
                    var stations = group.stations
                    // "all" turns the language filter off.
                    if (language != "all") {
                        stations = stations.filter { station ->
                            station.language?.contains(language, ignoreCase = true) == true ||
                                station.country?.contains(language, ignoreCase = true) == true ||
                                station.tags?.contains(language, ignoreCase = true) == true
                        }
                    }
                    if (bitrate > 0) {
                        // A missing bitrate counts as 0, so such stations fail any positive
                        // threshold.
                        stations = stations.filter { (it.bitrate ?: 0) >= bitrate }
                    }
                    group.copy(stations = stations)
                }.filter { it.stations.isNotEmpty() }

                val ordered = applyGenreOrder(filtered)
                _stationsByGenre.value = ordered
                storageManager.saveGenresCache(ordered, "country")
            } catch (e: Exception) {
            } finally {
                // This runs even after a failure, which leaves the previous list in place.
                _isLoading.value = false
            }
        }
    }

}
