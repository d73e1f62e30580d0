package com.raltaro.radio

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.raltaro.radio.data.RadioStation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val context: Context = application
    private var useRussianStrings: Boolean = false
    private lateinit var filterErrorStr: String

    private lateinit var myServerApi: MyServerApi
    private lateinit var storageManager: StorageManager

    private val _stationsByGenre = MutableStateFlow<List<GenreStations>>(emptyList())
    private val _isLoading = MutableStateFlow(false)
    private val _errorMessage = MutableStateFlow<String?>(null)
    private val _activeGenres = MutableStateFlow<List<String>?>(null)

    private val _isDataLoaded = MutableStateFlow(false)
    private val _isGroupedByCountry = MutableStateFlow(false)
    private val _currentGroupingGenre = MutableStateFlow<String?>(null)
    private val _groupedStationsByCountry = MutableStateFlow<List<GenreStations>>(emptyList())

    // ========== GENRE FILTER ==========

    fun filterAllGenres(language: String = "ignored", bitrate: Int = 112) {
        _isGroupedByCountry.value = false
        _currentGroupingGenre.value = null
        _groupedStationsByCountry.value = emptyList()

        // Country grouping is cleared even when this returns early, so the genre view never keeps
        // stale country groups.
        if (!_isDataLoaded.value) return

        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null

            try {
                val allGenres = getFullGenreList()
                val currentFilter = _activeGenres.value ?: defaultGenreList
                val storageManager = StorageManager(context)

                var cachedAllGenres = storageManager.getGenresCache("all") ?: emptyList<GenreStations>()
                if (cachedAllGenres.isEmpty()) {
                    // Reuse the current list only if it holds real genres, not two-letter country codes
                    val currentFullList = _stationsByGenre.value
                    val hasRealData = currentFullList.isNotEmpty() &&
                            currentFullList.any { genreStation ->
                                !(genreStation.genre.length == 2 && genreStation.genre.all { it.isLetter() && it.isUpperCase() })
                            }
                    if (hasRealData) {
                        cachedAllGenres = currentFullList
                        storageManager.saveGenresCache(cachedAllGenres, "all")
                    }
                }

                val baseGenreList = mutableListOf<GenreStations>()

                for (genreName in allGenres) {
                    val isActive = currentFilter.any { it.equals(genreName, ignoreCase = true) }
                    // Cache lookup is case-sensitive, unlike the active-filter match above it.
                    val existingGenre = cachedAllGenres.find { it.genre == genreName }

                    // Inactive genres never trigger a network call. They show cached stations if
                    // any, else an empty entry that can still load more from page 0.
                    if (!isActive) {
                        if (existingGenre != null && existingGenre.stations.isNotEmpty()) {
                            baseGenreList.add(existingGenre)
                        } else {
                            baseGenreList.add(GenreStations(genreName, emptyList(), true, 0, false))
                        }
                        continue
                    }

                    if (existingGenre != null && existingGenre.stations.isNotEmpty()) {
                        baseGenreList.add(existingGenre)
                        continue
                    }

                    try {
                        // For example, "Hip Hop" becomes "hip-hop".
                        val genreApiName = genreName.lowercase().replace(" ", "-")
                        val stations = myServerApi.getStationsByGenre(genreApiName, 0, 20)

                        if (stations.isNotEmpty()) {
                            // A full page of 20 means more may exist. Page 1 is the next page to
                            // request.
                            val newGenreStation = GenreStations(genreName, stations, stations.size == 20, page = 1, isPlaceholder = false)
                            baseGenreList.add(newGenreStation)
                            // The cache is saved after each successful fetch, so genres already
                            // loaded survive a later failure in this loop.
                            cachedAllGenres = cachedAllGenres + newGenreStation
                            storageManager.saveGenresCache(cachedAllGenres, "all")
                        } else {
                            baseGenreList.add(GenreStations(genreName, emptyList(), true, 0, false))
                        }
                    } catch (e: Exception) {
                        baseGenreList.add(GenreStations(genreName, emptyList(), true, 0, false))
                    }
                }

                val finalList = applyGenreOrderWithActiveFirst(baseGenreList, currentFilter)
                _stationsByGenre.value = finalList
                storageManager.saveGenresCache(finalList, "all")

            } catch (e: Exception) {
                _errorMessage.value = if (useRussianStrings) "Ошибка фильтрации" else filterErrorStr
            } finally {
                _isLoading.value = false
            }
        }
    }

    // ========== HELPERS ==========

    private fun applyGenreOrderWithActiveFirst(genres: List<GenreStations>, activeGenres: List<String>): List<GenreStations> {
        val lower = activeGenres.map { it.lowercase() }
        val active = genres.filter { it.genre.lowercase() in lower }
        val inactive = genres.filter { it.genre.lowercase() !in lower }
        // Active genres keep the order of the filter list. Matching ignores case.
        val sortedActive = active.sortedBy { genreStation ->
            activeGenres.indexOfFirst { it.equals(genreStation.genre, ignoreCase = true) }
        }
        // Inactive genres sort alphabetically and case-sensitively, after all active ones.
        val sortedInactive = inactive.sortedBy { it.genre }
        return sortedActive + sortedInactive
    }

    private suspend fun loadStationsForCountry(countryCode: String): List<RadioStation> {
        return try {
            val cached = storageManager.getCountryStationsCache(countryCode)
            // An empty cached list counts as a miss and is fetched again.
            if (cached != null && cached.isNotEmpty()) return cached

            val stations = myServerApi.getStationsByCountry(countryCode, 0, 20)
            // Empty results are not cached, so the next call retries the server.
            if (stations.isNotEmpty()) {
                storageManager.saveCountryStationsCache(countryCode, stations)
            }
            stations
        } catch (e: Exception) {
            emptyList()
        }
    }
}
