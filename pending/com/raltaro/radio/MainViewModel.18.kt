package com.raltaro.radio

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.raltaro.radio.data.RadioStation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    enum class SubGenreViewMode {
        LIST,
        ALL_SUBGENRES,
        FAVORITES
    }
    private lateinit var storageManager: StorageManager
    private lateinit var myServerApi: MyServerApi

    private lateinit var stations: StateFlow<List<RadioStation>>
    private lateinit var _stationsByGenre: MutableStateFlow<List<GenreStations>>

    private lateinit var isLoading: StateFlow<Boolean>

    private lateinit var genreOrder: List<String>
    private lateinit var _activeGenres: MutableStateFlow<List<String>>

    private lateinit var _selectedLanguage: MutableStateFlow<String>

    private lateinit var _selectedBitrate: MutableStateFlow<Int>

    private lateinit var _currentGroupingGenre: MutableStateFlow<String?>
    data class GenrePaginationState(
        val currentPage: Int = 1,
        val totalStations: Int = 0,
        val hasMore: Boolean = false,
        val isLoading: Boolean = false,
        val stations: List<RadioStation> = emptyList()
    )
    private lateinit var _groupedStationsByCountry: MutableStateFlow<List<GenreStations>>

    fun resetGenreOrder() {
        // Removes duplicates so each genre appears once in the order and the saved lists.
        val defaultActiveGenres = defaultGenreList.distinct()
        _activeGenres.value = defaultActiveGenres
        storageManager.saveActiveGenres(defaultActiveGenres)
        genreOrder = defaultActiveGenres
        storageManager.saveGenreOrder(genreOrder)
        updateGenresList()
        val currentList = _stationsByGenre.value
        // Skipped when empty, so the saved cache is not overwritten with an empty list.
        if (currentList.isNotEmpty()) {
            val cleanedList = currentList.filter { defaultActiveGenres.contains(it.genre) }
            // Rows follow the default order. Genres without a loaded row are skipped, and rows
            // outside the defaults were dropped above.
            val sortedList = defaultActiveGenres.mapNotNull { g -> cleanedList.find { it.genre == g } }
            _stationsByGenre.value = sortedList
            storageManager.saveGenresCache(sortedList)
        }
    }

    fun resetGenre(genre: String) {
        viewModelScope.launch {
            try {
                // Сбрасываем пагинацию и загружаем из сети
                val cacheKey = getCacheKey(genre, _selectedLanguage.value, _selectedBitrate.value)
                // Drops the pagination entry for this genre, language and bitrate, so later paging
                // starts from the fresh first page.
                getGenrePaginationCache().remove(cacheKey)
                storageManager.clearGenreCache(genre)

                // A genre made of exactly two uppercase letters, such as "DE", is treated as a
                // country code. "Pop" or "de" is not.
                val isCountry = genre.length == 2 && genre.all { it.isLetter() && it.isUpperCase() }
                val isGroupedListMode = _currentGroupingGenre.value != null && GROUPED_GENRES.any { it.equals(_currentGroupingGenre.value, ignoreCase = true) }
                if (isCountry && isGroupedListMode) {
                    val localList = _groupedStationsByCountry.value.toMutableList()
                    val localIdx = localList.indexOfFirst { it.genre == genre }
                    if (localIdx != -1) {
                        // Placeholder row: empty stations, page 0 and isLoading true while the
                        // first page is fetched. On success the page becomes 1.
                        localList[localIdx] = localList[localIdx].copy(stations = emptyList(), hasMore = true, currentPage = 0, isLoading = true)
                        _groupedStationsByCountry.value = localList
                        
                        val currentGrouping = _currentGroupingGenre.value ?: "Pop"
                        val stationsList = myServerApi.getStationsByCountryAndGenre(genre, currentGrouping, 0, 20)
                        val sortedStations = sortStations(stationsList ?: emptyList())
                        // A full page of 20 means more may follow. 20 results give hasMore true,
                        // 19 give false.
                        val hasMore = sortedStations.size >= 20
                        
                        // Re-reads the flow after the request so changes made meanwhile are kept.
                        val updatedList = _groupedStationsByCountry.value.toMutableList()
                        updatedList[localIdx] = updatedList[localIdx].copy(stations = sortedStations, hasMore = hasMore, currentPage = 1, isLoading = false)
                        _groupedStationsByCountry.value = updatedList
                        storageManager.saveCountryGenreCache(genre, currentGrouping, sortedStations)
                        // Grouped country rows live only in the grouped list, so the main genre
                        // list is left untouched.
                        return@launch
                    }
                }

                val currentStations = _stationsByGenre.value
                val targetIndex = currentStations.indexOfFirst { it.genre == genre }
                // A genre with no row in the list is not fetched.
                if (targetIndex == -1) return@launch
                
                val updatedList = currentStations.toMutableList()
                updatedList[targetIndex] = updatedList[targetIndex].copy(stations = emptyList(), hasMore = true, currentPage = 0, isLoading = true)
                _stationsByGenre.value = updatedList
                
                // Загружаем из сети
                val stationsList = if (isCountry) {
                    myServerApi.getStationsByCountry(genre, 0, 20)
                } else {
                    // Genre names go to the server lowercased. Country codes keep their case.
                    myServerApi.getStationsByGenre(genre.lowercase(), 0, 20)
                }
                
                val sortedStations = sortStations(stationsList)
                val hasMore = sortedStations.size >= 20
                
                val updatedListFinal = _stationsByGenre.value.toMutableList()
                updatedListFinal[targetIndex] = updatedListFinal[targetIndex].copy(
                    stations = sortedStations,
                    hasMore = hasMore,
                    currentPage = 1,
                    isLoading = false
                )
                _stationsByGenre.value = updatedListFinal

                // Update global cache "all" as well, replacing the stale stations with fresh ones
                val globalCache = storageManager.getGenresCache("all") ?: emptyList()
                // Only genres already in the "all" cache are replaced. No entry is added. A
                // missing cache gives an empty list.
                val newGlobalCache = globalCache.map {
                    if (it.genre == genre) it.copy(stations = sortedStations, hasMore = hasMore, currentPage = 1)
                    else it
                }
                storageManager.saveGenresCache(newGlobalCache, "all")
            } catch (e: Exception) {
                val localList = _groupedStationsByCountry.value.toMutableList()
                val localIdx = localList.indexOfFirst { it.genre == genre }
                if (localIdx != -1) {
                    localList[localIdx] = localList[localIdx].copy(isLoading = false)
                    _groupedStationsByCountry.value = localList
                }
                val currentStations = _stationsByGenre.value
                val targetIndex = currentStations.indexOfFirst { it.genre == genre }
                if (targetIndex != -1) {
                    val updatedList = currentStations.toMutableList()
                    updatedList[targetIndex] = updatedList[targetIndex].copy(isLoading = false)
                    _stationsByGenre.value = updatedList
                }
            }
        }
    }

    fun loadStationsByGenre(isInitial: Boolean = false) {}

}
