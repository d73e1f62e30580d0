package com.raltaro.radio

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.raltaro.radio.data.RadioStation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val myServerApi = MyServerApi()
    private val storageManager = StorageManager(application)

    private companion object {
        private const val SUBGENRE_PAGE_SIZE = 20
    }

    enum class SubGenreViewMode {
        LIST,         // 1 навантаження — звичайний режим
        ALL_SUBGENRES,// 2 навантаження — окремий список каналів Всі піджанри
        FAVORITES     // 3 навантаження — тільки обрані піджанри
    }

    private val _stations = MutableStateFlow<List<RadioStation>>(emptyList())

    private val _isLoading = MutableStateFlow(false)

    private val _errorMessage = MutableStateFlow<String?>(null)

    private var genreOrder: List<String> = emptyList()

    private val _activeGenres = MutableStateFlow<List<String>>(emptyList())
    
    /**
     * Until a load selects another genre, the state starts on Russian with the All sub-genre.
     */
    private val _selectedMainGenre = MutableStateFlow<String?>("Russian")
    private val _selectedSubGenre = MutableStateFlow<String?>("All")

    private val _subGenreViewMode = MutableStateFlow(SubGenreViewMode.LIST)

    private val _favoriteSubGenres = MutableStateFlow<List<String>>(emptyList())

    /**
     * Duplicates are checked only against stations already in the list, not within newStations.
     * The flow is left untouched when nothing new arrives.
     */
    private fun addStationsToList(newStations: List<RadioStation>) {
        val currentList = _stations.value.toMutableList()
        val existingUuids = currentList.map { it.stationuuid }.toSet()
        val uniqueNewStations = newStations.filter { it.stationuuid !in existingUuids }
        if (uniqueNewStations.isNotEmpty()) {
            currentList.addAll(uniqueNewStations)
            _stations.value = currentList
        }
    }

    /**
     * Pages start at 0 here, so page 2 asks for offset 40 with a page size of 20.
     */
    fun loadAllStationsForMainGenre(mainGenre: String, page: Int = 0) {
        viewModelScope.launch {
            _isLoading.value = true
            _selectedMainGenre.value = mainGenre
            try {
                val stations = myServerApi.getStationsBySubGenre(
                    mainGenre, "All", page * SUBGENRE_PAGE_SIZE, SUBGENRE_PAGE_SIZE
                )
                // The first page replaces the list, later pages are appended
                if (page == 0) {
                    _stations.value = sortStations(stations)
                } else {
                    addStationsToList(sortStations(stations))
                }
            } catch (e: Exception) {
                _errorMessage.value = "Ошибка загрузки: ${e.message}"
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Always queries the Russian genre and keeps the active genre order, without
     * applySubGenreOrder. return@launch still runs the finally block, so the loading flag is
     * reset.
     */
    private fun loadRussianSubGenres() {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                val activeGenres = _activeGenres.value
                val subGenres = activeGenres.filter { it != "KZ" && it != "All" }
                if (subGenres.isEmpty()) {
                    _stationsByGenre.value = emptyList()
                    return@launch
                }
                val result = mutableListOf<GenreStations>()
                for (subGenre in subGenres) {
                    // Reuse already loaded stations of this sub-genre when there are any
                    val cached = _stationsByGenre.value.firstOrNull { it.genre.equals(subGenre, ignoreCase = true) }
                    // A cached entry with no stations is fetched again.
                    if (cached != null && cached.stations.isNotEmpty()) {
                        result.add(cached)
                    } else {
                        val stations = myServerApi.getStationsBySubGenre("Russian", subGenre, 0, SUBGENRE_PAGE_SIZE)
                        val sorted = sortStations(stations)
                        if (sorted.isNotEmpty()) {
                            // Only a full page of 20 stations is flagged true here.
                            result.add(GenreStations(subGenre, sorted, stations.size == SUBGENRE_PAGE_SIZE, 1, false))
                        }
                    }
                }
                _stationsByGenre.value = result
                // The per-genre lists replace the flat station list.
                _stations.value = emptyList()
            } catch (e: Exception) {
                // Load errors are ignored here; only the loading flag is reset
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun loadAllStationsForMainGenre(mainGenre: String) {
        viewModelScope.launch {
            _isLoading.value = true
            _selectedMainGenre.value = mainGenre
            _selectedSubGenre.value = null
            try {
                val stations = myServerApi.getStationsBySubGenre(mainGenre, "All", 0, SUBGENRE_PAGE_SIZE)
                _stations.value = sortStations(stations)
            } catch (e: Exception) {
                _errorMessage.value = "Ошибка загрузки: ${e.message}"
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun loadSubGenresWithMode(mainGenre: String, mode: SubGenreViewMode) {
        viewModelScope.launch {
            _subGenreViewMode.value = mode
            _selectedMainGenre.value = mainGenre
            when (mode) {
                // LIST and ALL_SUBGENRES start their own coroutines, so this one does not wait for
                // them to finish.
                SubGenreViewMode.LIST -> loadSubGenresStations(mainGenre)
                // With one argument this resolves to the overload without the page parameter, so
                // the selected sub-genre is cleared to null.
                SubGenreViewMode.ALL_SUBGENRES -> loadAllStationsForMainGenre(mainGenre)
                SubGenreViewMode.FAVORITES -> {
                    _isLoading.value = true
                    try {
                        val result = mutableListOf<GenreStations>()
                        // One failed request stops the loop, and the results gathered so far are
                        // discarded, because the flow is assigned only after the loop.
                        for (subGenre in applySubGenreOrder(_favoriteSubGenres.value)) {
                            val stations = myServerApi.getStationsBySubGenre(mainGenre, subGenre, 0, SUBGENRE_PAGE_SIZE)
                            val sorted = sortStations(stations)
                            if (sorted.isNotEmpty()) {
                                result.add(GenreStations(subGenre, sorted, stations.size == SUBGENRE_PAGE_SIZE, 1, false))
                            }
                        }
                        _stationsByGenre.value = result
                    } catch (e: Exception) {
                        _errorMessage.value = "Ошибка загрузки: ${e.message}"
                    } finally {
                        _isLoading.value = false
                    }
                }
            }
        }
    }

    fun toggleFavoriteSubGenre(subGenre: String) {
        val favorites = _favoriteSubGenres.value.toMutableList()
        if (favorites.any { it.equals(subGenre, ignoreCase = true) }) {
            // Removes every case variant of the tag, matching the case-insensitive check above.
            favorites.removeAll { it.equals(subGenre, ignoreCase = true) }
        } else {
            favorites.add(subGenre)
        }
        _favoriteSubGenres.value = favorites
        // Saved before the refresh, so the stored favourites change even if reloading fails.
        storageManager.saveFavoriteSubGenres(favorites)
        // Refresh the favourites view so the change shows at once
        if (_subGenreViewMode.value == SubGenreViewMode.FAVORITES) {
            val mainGenre = _selectedMainGenre.value
            if (mainGenre != null) {
                loadSubGenresWithMode(mainGenre, SubGenreViewMode.FAVORITES)
            }
        }
    }

    fun isSubGenreFavorite(subGenre: String): Boolean =
        _favoriteSubGenres.value.any { it.equals(subGenre, ignoreCase = true) }

    /**
     * Pages start at 1 here, so page 3 asks for offset 40; the result replaces the list rather
     * than appending.
     */
    fun loadSubGenreStations(mainGenre: String, subGenre: String, page: Int = 1) {
        viewModelScope.launch {
            _isLoading.value = true
            _selectedMainGenre.value = mainGenre
            _selectedSubGenre.value = subGenre
            try {
                val offset = (page - 1) * SUBGENRE_PAGE_SIZE
                val stations = myServerApi.getStationsBySubGenre(mainGenre, subGenre, offset, SUBGENRE_PAGE_SIZE)
                _stations.value = sortStations(stations)
            } catch (e: Exception) {
                _errorMessage.value = "Ошибка загрузки: ${e.message}"
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun loadSubGenresStations(mainGenre: String) {
        viewModelScope.launch {
            _selectedMainGenre.value = mainGenre
            if (mainGenre == "Russian") {
                // The Russian path sets and clears the loading flag inside its own coroutine.
                loadRussianSubGenres()
                return@launch
            }
            _isLoading.value = true
            try {
                val result = mutableListOf<GenreStations>()
                // As with favourites, a single failure leaves the previous per-genre lists in
                // place.
                for (subGenre in applySubGenreOrder(_activeGenres.value)) {
                    val stations = myServerApi.getStationsBySubGenre(mainGenre, subGenre, 0, SUBGENRE_PAGE_SIZE)
                    val sorted = sortStations(stations)
                    if (sorted.isNotEmpty()) {
                        result.add(GenreStations(subGenre, sorted, stations.size == SUBGENRE_PAGE_SIZE, 1, false))
                    }
                }
                _stationsByGenre.value = result
            } catch (e: Exception) {
                _errorMessage.value = "Ошибка загрузки: ${e.message}"
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Sorts each tag by the first entry of the order it contains, case-insensitively, and falls
     * back to defaultGenreList when genreOrder is empty. Tags matching nothing keep their input
     * order at the end; distinct drops the re-added unmatched ones and any duplicate tags.
     * Example: order [Pop, Rock] with [Rock, Jazz, Pop Rock] gives [Pop Rock, Rock, Jazz].
     */
    private fun applySubGenreOrder(subGenres: List<String>): List<String> {
        val order = genreOrder.ifEmpty { defaultGenreList }
        if (order.isEmpty()) return subGenres
        val ordered = subGenres.sortedBy { tag ->
            val index = order.indexOfFirst { tag.contains(it, ignoreCase = true) }
            if (index == -1) Int.MAX_VALUE else index
        }
        val unmatched = subGenres.filter { tag -> order.none { tag.contains(it, ignoreCase = true) } }
        return (ordered + unmatched).distinct()
    }

    /**
     * Most votes first, then most clicks, then name A to Z.
     */
    private fun sortStations(list: List<RadioStation>): List<RadioStation> {
        return list.sortedWith(
            compareByDescending<RadioStation> { it.votes }
                .thenByDescending { it.clickcount }
                .thenBy { it.name }
        )
    }

    private val _stationsByGenre = MutableStateFlow<List<GenreStations>>(emptyList())
    

}
