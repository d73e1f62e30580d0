package com.raltaro.radio

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.raltaro.radio.data.RadioStation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val context: Context = application.applicationContext

    private val myServerApi = MyServerApi()

    private val _stations = MutableStateFlow<List<RadioStation>>(emptyList())

    val _stationsByGenre = MutableStateFlow<List<GenreStations>>(emptyList())
    private val isLoadingMoreForGenre = mutableMapOf<String, Boolean>()
    private val STATIONS_PER_PAGE = 20

    private val _selectedLanguage = MutableStateFlow("all")
    private val _selectedBitrate = MutableStateFlow(0)

    private val genrePaginationCache = mutableMapOf<String, GenrePaginationState>()

    private val fullGroupStations = mutableMapOf<String, List<RadioStation>>()

    private val _isGroupedByCountry = MutableStateFlow(false)

    private val _currentGroupingGenre = MutableStateFlow<String?>(null)

    private val _groupedStationsByCountry = MutableStateFlow<List<GenreStations>>(emptyList())

    private val _subGenreViewMode = MutableStateFlow(SubGenreViewMode.LIST)

    enum class SubGenreViewMode {
        LIST,
        ALL_SUBGENRES,
        FAVORITES
    }

    fun getGenrePaginationState(genre: String, language: String = "all", bitrate: Int = 0): GenrePaginationState? {
        val cacheKey = getCacheKey(genre, language, bitrate)
        return genrePaginationCache[cacheKey]
    }

    private fun updatePaginationState(
        genre: String,
        language: String,
        bitrate: Int,
        newStations: List<RadioStation>,
        hasMore: Boolean,
        currentPage: Int
    ) {
        val cacheKey = getCacheKey(genre, language, bitrate)
        val currentState = genrePaginationCache[cacheKey]

        val finalStations = if (currentState != null) {

            // Merge new stations by stationuuid so a page that overlaps earlier results adds no
            // duplicates. With A,B cached and B,C arriving, the result is A,B,C and totalLoaded is
            // 3.
            val existingIds = currentState.stations.map { it.stationuuid }.toSet()
            val uniqueNewStations = newStations.filter { it.stationuuid !in existingIds }
            currentState.stations + uniqueNewStations
        } else {
            newStations
        }

        val newState = GenrePaginationState(
            currentPage = currentPage,
            totalLoaded = finalStations.size,
            hasMore = hasMore,
            isLoading = false,
            stations = finalStations
        )
        genrePaginationCache[cacheKey] = newState

        // _stations always mirrors the merged list of the most recently updated cache entry.
        _stations.value = finalStations
    }

    fun updateGenreStationsFromPagination(genre: String) {
        val currentList = _stationsByGenre.value.toMutableList()
        val index = currentList.indexOfFirst { it.genre == genre }

        if (index != -1) {
            val languageValue = _selectedLanguage.value
            val bitrateValue = _selectedBitrate.value
            val paginationState = getGenrePaginationState(genre, languageValue, bitrateValue)

            if (paginationState != null) {
                val currentGenreStations = currentList[index]

                // Only the counts are compared, so a cached state with the same number of stations
                // leaves the genre row as it is and emits nothing.
                if (currentGenreStations.stations.size != paginationState.stations.size) {
                    currentList[index] = currentGenreStations.copy(
                        stations = paginationState.stations,
                        hasMore = paginationState.hasMore,
                        currentPage = paginationState.currentPage,
                        isLoadingMore = false
                    )
                    _stationsByGenre.value = currentList
                }
            }
        }
    }

    fun loadMoreStationsForGenre(genre: String, currentPage: Int) {
        // A country code (two uppercase letters) identifies a country group
        val isTwoUpperLetters = genre.length == 2 && genre.all { it.isLetter() && it.isUpperCase() }

        val isGroupedGenre = _currentGroupingGenre.value?.let { currentGenre ->
            GROUPED_GENRES.any { it.equals(currentGenre, ignoreCase = true) }
        } ?: false

        // Country paging needs all three: grouping switched on, a two-letter uppercase code, and a
        // current grouping genre listed in GROUPED_GENRES.
        val isGroupedMode = _isGroupedByCountry.value && isTwoUpperLetters && isGroupedGenre

        if (isGroupedMode) {
            loadMoreGroupedCountry(genre)
        } else if (_subGenreViewMode.value == SubGenreViewMode.LIST) {

            loadMoreListMode(genre, currentPage)
        } else {

            loadMoreRegularGenre(genre, currentPage)
        }
    }

    fun updateNavigationPlaylistForGenre(genre: String, radioPlayerManager: RadioPlayerManager?) {
        if (radioPlayerManager != null) {

            val genreStations = _stationsByGenre.value.find { it.genre == genre }?.stations ?: emptyList()

            // An empty or unknown genre leaves the player's navigation playlist unchanged.
            if (genreStations.isNotEmpty()) {
                radioPlayerManager.setNavigationPlaylistFromApp(genreStations, genre)
            }
        }
    }

    private fun loadMoreGroupedCountry(countryCode: String) {
        // The "grouped_" prefix keeps country guards apart from plain genre guards in the same
        // map.
        val cacheKey = "grouped_$countryCode"

        if (isLoadingMoreForGenre[cacheKey] == true) return

        viewModelScope.launch {
            isLoadingMoreForGenre[cacheKey] = true

            val currentList = _groupedStationsByCountry.value.toMutableList()
            val index = currentList.indexOfFirst { it.genre == countryCode }

            // The country is not in the grouped list, so release the guard and load nothing.
            if (index == -1) {
                isLoadingMoreForGenre[cacheKey] = false
                return@launch
            }

            val stationGroup = currentList[index]

            // Every later copy starts from this pre-load snapshot, so each exit path also clears
            // isLoadingMore.
            currentList[index] = stationGroup.copy(isLoadingMore = true)
            _groupedStationsByCountry.value = currentList.toList()

            val genre = _currentGroupingGenre.value
            // Without a grouping genre there is nothing to query, so undo the loading flag and
            // release the guard.
            if (genre == null) {
                currentList[index] = stationGroup.copy(isLoadingMore = false)
                _groupedStationsByCountry.value = currentList.toList()
                isLoadingMoreForGenre[cacheKey] = false
                return@launch
            }

            try {
                // The offset is the number of stations already in the group, so with 40 loaded the
                // next request asks for 40..59.
                val newStations = myServerApi.getStationsByCountryAndGenre(
                    countryCode = countryCode,
                    genreLabel = genre,
                    offset = stationGroup.stations.size,
                    limit = STATIONS_PER_PAGE
                ) ?: emptyList()

                val nextPage = stationGroup.currentPage + 1

                if (newStations.isNotEmpty()) {

                    val updatedStations = if (stationGroup.stations.isEmpty()) {
                        newStations
                    } else {
                        stationGroup.stations + newStations
                    }

                    // hasMore stays true only when a full page came back. 20 new stations means
                    // there may be more, while 13 ends paging for this country.
                    currentList[index] = stationGroup.copy(
                        stations = updatedStations,
                        hasMore = newStations.size == STATIONS_PER_PAGE,
                        currentPage = nextPage,
                        isLoadingMore = false
                    )
                    _groupedStationsByCountry.value = currentList.toList()

                    fullGroupStations[countryCode] = updatedStations

                    val freshStorageManager = StorageManager(context)
                    freshStorageManager.saveCountryGenreCache(countryCode, genre, updatedStations)

                    // The country is recorded as loaded for this genre once, and repeat loads add
                    // no duplicate entry.
                    val currentLoaded = freshStorageManager.getLoadedCountries(genre) ?: emptyList()
                    if (countryCode !in currentLoaded) {
                        freshStorageManager.saveLoadedCountries(genre, currentLoaded + countryCode)
                    }
                } else {
                    // An empty page marks the end for this country but keeps the stations already
                    // shown.
                    currentList[index] = stationGroup.copy(
                        hasMore = false,
                        isLoadingMore = false
                    )
                    _groupedStationsByCountry.value = currentList.toList()
                }

            } catch (e: Exception) {
                // On failure the stations and hasMore stay unchanged, so paging can be tried
                // again.
                currentList[index] = stationGroup.copy(isLoadingMore = false)
                _groupedStationsByCountry.value = currentList.toList()
            } finally {
                // The guard is released on success, on an empty page and on failure alike.
                isLoadingMoreForGenre[cacheKey] = false
            }
        }
    }
}
