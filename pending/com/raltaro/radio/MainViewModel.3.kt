package com.raltaro.radio

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.raltaro.radio.data.RadioStation
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class MainViewModel(application: Application) : AndroidViewModel(application) {
    
    private val storageManager = StorageManager(application)
    
    private val myServerApi: MyServerApi = MyServerApi()
    

    
    // Общие состояния
    private val _stations = MutableStateFlow<List<RadioStation>>(emptyList())
    val stations: StateFlow<List<RadioStation>> = _stations.asStateFlow()
    
    private val _stationsByGenre = MutableStateFlow<List<GenreStations>>(emptyList())
    val stationsByGenre: StateFlow<List<GenreStations>> = _stationsByGenre.asStateFlow()
    
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    
    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()
    
    // Состояния для выбора жанров
    private val _selectedMainGenre = MutableStateFlow<String?>(null)
    val selectedMainGenre: StateFlow<String?> = _selectedMainGenre.asStateFlow()
    
    private val _selectedSubGenre = MutableStateFlow<String?>(null)
    val selectedSubGenre: StateFlow<String?> = _selectedSubGenre.asStateFlow()
    
    // Для хранения сохранённых под-жанров при переключении в режим списка
    private val _savedSubGenres = MutableStateFlow<List<GenreStations>>(emptyList())
    

    
    // Режим отображения под-жанров
    private val _subGenreViewMode = MutableStateFlow(SubGenreViewMode.ALL_SUBGENRES)
    val subGenreViewMode: StateFlow<SubGenreViewMode> = _subGenreViewMode.asStateFlow()
    
    // === STATE FOR FAVORITE SUB-GENRES ===
    private val _favoriteSubGenres = MutableStateFlow<List<String>>(emptyList())
    val favoriteSubGenres: StateFlow<List<String>> = _favoriteSubGenres.asStateFlow()
    
    // === STATE FOR ALL AVAILABLE SUB-GENRES ===
    private val _allSubGenres = MutableStateFlow<List<String>>(emptyList())
    val allSubGenres: StateFlow<List<String>> = _allSubGenres.asStateFlow()
    

    
    enum class SubGenreViewMode {
        LIST,          // Показать плоский список станций
        ALL_SUBGENRES,  // Показать все под-жанры
        FAVORITES
    }
    
    private fun loadRussianAllSubGenres() {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                val allSubGenresList = mutableListOf<GenreStations>()
                
                RUSSIAN_SUBGENRES.forEach { subGenre ->
                    // First try to reuse already loaded stations for this genre
                    val existingSubGenre = _stationsByGenre.value.find { it.genre.equals(subGenre, ignoreCase = true) }
                    // A loaded sub-genre is reused only if it matches case-insensitively and holds
                    // stations. An empty entry is fetched again.
                    if (existingSubGenre != null && existingSubGenre.stations.isNotEmpty()) {
                        allSubGenresList.add(existingSubGenre)
                        return@forEach
                    }

                    val stations = myServerApi.getStationsBySubGenre(
                        mainGenre = "Russian",
                        subGenre = subGenre,
                        offset = 0,
                        limit = 20
                    )
                    val sortedStations = sortStations(stations)
                    // Sub-genres that come back empty are left out of the list entirely.
                    if (sortedStations.isNotEmpty()) {
                        allSubGenresList.add(
                            GenreStations(
                                genre = subGenre,
                                stations = sortedStations,
                                hasMore = stations.size == 20,
                                offset = 1,
                                isLoadingMore = false
                            )
                        )
                    }
                }
                
                // The list is replaced once, after every sub-genre is handled. If a request throws
                // midway, the previous list stays as it was.
                _stationsByGenre.value = allSubGenresList
                _stations.value = emptyList()
                
            } catch (e: Exception) {
                // Swallow the failure silently, don't show error in UI
            } finally {
                _isLoading.value = false
            }
        }
    }
    
    fun selectMainGenre(genre: String?) {
        _selectedMainGenre.value = genre
        // The sub-genre and old stations are cleared first, so the previous genre's stations never
        // show while the new ones load.
        _selectedSubGenre.value = null
        _stations.value = emptyList()
        
        if (genre != null) {
            // Loading is raised before the coroutine starts, so observers see it in the same call.
            _isLoading.value = true
            viewModelScope.launch {
                try {
                    val stationsList = myServerApi.getStationsByGenre(genre.lowercase(), 0, 20)
                    
                    _stations.value = stationsList
                } catch (e: Exception) {
                    _errorMessage.value = "Ошибка загрузки: ${e.message}"
                } finally {
                    _isLoading.value = false
                }
            }
        } else {
            // A null genre clears the selection without any request.
            _isLoading.value = false
        }
    }
    
    fun getFullGenreList(): List<String> {
    return com.raltaro.radio.getFullGenreList()
    }
    

    fun setSubGenreViewMode(mode: SubGenreViewMode) {
        _subGenreViewMode.value = mode
        // The mode is stored even with no main genre selected, but nothing is loaded until a genre
        // is chosen.
        val mainGenre = _selectedMainGenre.value ?: return
        
        // --- Check if this is a country or Russia ---
        val isCountry = mainGenre.length == 2 && mainGenre.all { it.isLetter() && it.isUpperCase() }
        val isRussia = mainGenre.equals("Russian", ignoreCase = true)
        
        when (mode) {
                    SubGenreViewMode.LIST -> {
                        // Save current sub-genres before switching to the list
                        _savedSubGenres.value = _stationsByGenre.value
                
                        // Clear stations immediately
                        _stations.value = emptyList()
                        // The sub-genre list is saved before it is cleared, so ALL_SUBGENRES and
                        // FAVORITES can restore it without refetching.
                        _stationsByGenre.value = emptyList()
                
                        if (isCountry) {
                            loadAllStationsForCountry(mainGenre)
                        } else {
                            loadAllStationsForMainGenre(mainGenre)
                        }
                    }

        SubGenreViewMode.ALL_SUBGENRES -> {
            // Only the LIST branch writes the saved list, and FAVORITES restores that same list. A
            // restore therefore shows whatever was on screen before LIST was chosen.
            if (_savedSubGenres.value.isNotEmpty()) {
                _stationsByGenre.value = _savedSubGenres.value
                _stations.value = emptyList()
            } else {
                if (isCountry) {
                    loadCountrySubGenres(mainGenre)
                } else if (isRussia) {
                    loadRussianAllSubGenres()
                } else {
                    loadSubGenresWithMode(mainGenre, mode)
                }
            }
        }
        
        SubGenreViewMode.FAVORITES -> {
            if (_savedSubGenres.value.isNotEmpty()) {
                _stationsByGenre.value = _savedSubGenres.value
                _stations.value = emptyList()
            } else {
                if (isCountry) {
                    loadCountrySubGenres(mainGenre)
                } else if (isRussia) {
                    loadRussianSubGenres()
                } else {
                    loadSubGenresWithMode(mainGenre, mode)
                }
            }
        }
    }
}

fun loadMoreStationsForListMode(genre: String, page: Int) {
    viewModelScope.launch {
        // Проверяем, не идет ли уже загрузка
        if (_isLoading.value) return@launch
        
        // Проверяем, нужно ли загружать следующую страницу
        val currentCount = _stations.value.size
        val stationsPerPage = 20
        // With 40 stations, currentPage is 2. A call with page 1 gives nextPage 2 and returns
        // early, while page 2 gives nextPage 3 and loads.
        val currentPage = currentCount / stationsPerPage
        val nextPage = page + 1
        
        if (nextPage <= currentPage) return@launch
        
        // This flag is checked at the start of the coroutine, so a second call while one is
        // running returns at once.
        _isLoading.value = true
        
        try {
            val offset = nextPage * stationsPerPage
            
            // Сначала пробуем взять страницу из кэша
            val stationsList = storageManager.getMainGenreStationsPageCache(genre, nextPage)
            
            // A missing or empty cached page counts as a miss and falls through to the server.
            if (!stationsList.isNullOrEmpty()) {
                addStationsToList(stationsList)
            } else {
                val newStations = myServerApi.getStationsByGenre(genre.lowercase(), offset, stationsPerPage)
                val sortedStations = sortStations(newStations)

                if (sortedStations.isNotEmpty()) {
                    // Only non-empty sorted pages are cached, keyed by genre and page index.
                    storageManager.saveMainGenreStationsPageCache(genre, nextPage, sortedStations)
                    addStationsToList(sortedStations)
                } else {
                    // Update the pagination state for this genre
                    val cacheKey = "genre_${genre.lowercase()}_all_0"
                    val state = genrePaginationCache[cacheKey]
                    if (state != null) {
                        genrePaginationCache[cacheKey] = state.copy(exhausted = false)
                    }
                }
            }
            
        } catch (e: Exception) {
            // Ошибка, но не показываем пользователю
        } finally {
            // The flag is cleared even on failure; otherwise the guard above would block every
            // later page.
            _isLoading.value = false
        }
    }
}

}
