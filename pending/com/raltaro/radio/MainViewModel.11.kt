package com.raltaro.radio

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.raltaro.radio.data.RadioStation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    
    private val context = application.applicationContext

    private val _stations = MutableStateFlow<List<RadioStation>>(emptyList())
    private val _stationsByGenre = MutableStateFlow<List<GenreStations>>(emptyList())
    private val _isLoading = MutableStateFlow(false)

    private val _selectedGenre = MutableStateFlow("All")
    private val _errorMessage = MutableStateFlow<String?>(null)
    private val _isFromCache = MutableStateFlow(false)
    
    private val genrePaginationCache = mutableMapOf<String, GenrePaginationState>()
    
    private fun logGenreCounts(place: String) {
        val genres = _stationsByGenre.value
    }
    
    private fun applyGenreOrderWithCountry(genres: List<GenreStations>): List<GenreStations> {
        val countryCode = CountryDetector.getCountrySync(context)
        // Country genres are two-letter upper-case codes
        val countryGenres = genres.filter { it.genre.length == 2 && it.genre.all { c -> c.isLetter() && c.isUpperCase() } }
        val otherGenres = genres.filterNot { it.genre.length == 2 && it.genre.all { c -> c.isLetter() && c.isUpperCase() } }
        // sortedBy is stable, so the detected country moves to the front and the other country
        // codes keep their incoming order; e.g. with DE detected, [FR, DE, US] becomes [DE, FR,
        // US].
        val sortedCountries = countryGenres.sortedBy { if (it.genre == countryCode) 0 else 1 }
        val sortedOther = applyGenreOrder(otherGenres)
        // Country genres always come before every other genre.
        return sortedCountries + sortedOther
    }
    
    private fun filterAndSortGenres(genres: List<GenreStations>): List<GenreStations> {
        val countryCode = CountryDetector.getCountrySync(context)
        val countryGenres = genres.filter { it.genre.length == 2 && it.genre.all { c -> c.isLetter() && c.isUpperCase() } }
        val otherGenres = genres.filterNot { it.genre.length == 2 && it.genre.all { c -> c.isLetter() && c.isUpperCase() } }
        val sortedCountries = countryGenres.sortedBy { if (it.genre == countryCode) 0 else 1 }
        val sortedOther = applyGenreOrder(otherGenres)
        return sortedCountries + sortedOther
    }
    
    private fun addOrUpdateGenre(genreStations: GenreStations) {
        val currentList = _stationsByGenre.value.toMutableList()
        val index = currentList.indexOfFirst { it.genre == genreStations.genre }
        
        // An existing genre is replaced in place so its position is kept; a new one goes to the
        // end.
        if (index != -1) {
            currentList[index] = genreStations
        } else {
            currentList.add(genreStations)
        }
        
        _stationsByGenre.value = currentList.toList()
    }
    
    private fun addEmptyGenre(genre: String) {
        val currentList = _stationsByGenre.value.toMutableList()
        val index = currentList.indexOfFirst { it.genre == genre }
        
        // Does nothing when the genre exists, so a placeholder never wipes loaded stations.
        if (index == -1) {
            currentList.add(GenreStations(genre, emptyList(), hasMore = false, page = 1, isInnerGenre = false))
            _stationsByGenre.value = currentList.toList()
        }
    }
    
    private fun updateGenreStations(genre: String, newStations: List<RadioStation>, page: Int, hasMore: Boolean) {
        val currentList = _stationsByGenre.value.toMutableList()
        val index = currentList.indexOfFirst { it.genre == genre }
        
        // A genre not yet in the list is ignored; it must be added first with addOrUpdateGenre or
        // addEmptyGenre.
        if (index == -1) return
        
        val existing = currentList[index]
        // Stations are matched by stationuuid, so repeated stations are dropped; e.g. existing a,
        // b, c plus new b, c, d appends only d.
        val existingUuids = existing.stations.map { it.stationuuid }.toSet()
        val uniqueNew = newStations.filter { !existingUuids.contains(it.stationuuid) }
        
        // A page that brings no new stations ends pagination for this genre even if the server
        // reports more, so hasMore cannot stay true while the same stations keep coming back.
        val actualHasMore = if (uniqueNew.isEmpty()) false else hasMore
        
        val updatedStations = existing.stations.toMutableList()
        updatedStations.addAll(uniqueNew)
        
        currentList[index] = GenreStations(
            genre = genre,
            stations = updatedStations,
            hasMore = actualHasMore,
            page = page,
            isInnerGenre = false
        )
        _stationsByGenre.value = currentList.toList()
    }
    
    private fun updateGenreHasMore(genre: String, hasMore: Boolean) {
        val currentList = _stationsByGenre.value.toMutableList()
        val index = currentList.indexOfFirst { it.genre == genre }
        if (index != -1) {
            // Also resets isInnerGenre to false, as the other update paths do.
            currentList[index] = currentList[index].copy(hasMore = hasMore, isInnerGenre = false)
            _stationsByGenre.value = currentList
        }
    }
    
    private suspend fun loadDefaultDataFromAssets() {
        try {
            val defaultGenres = defaultGenreList.map { genre ->
                GenreStations(
                    genre = genre,
                    stations = emptyList(),
                    hasMore = false,
                    page = 1,
                    isInnerGenre = false
                )
            }
            if (defaultGenres.isNotEmpty()) {
                _stationsByGenre.value = defaultGenres
                // Placeholder genres without stations are flagged as cache data, not as a network
                // result.
                _isFromCache.value = true
                firebaseStorage.saveGenresCache(defaultGenres)
            }
        } catch (e: Exception) {
            _errorMessage.value = "Не удалось загрузить данные"
        }
    }
    
    enum class SubGenreViewMode {
        LIST,
        ALL_SUBGENRES,
        FAVORITES       // Избранное
    }
    
    private lateinit var firebaseApi: FirebaseRadioApi
    private lateinit var storageManager: StorageManager
    private lateinit var firebaseStorage: FirebaseStorageManager
    private val genres: StateFlow<List<String>> = MutableStateFlow<List<String>>(emptyList())
    private val _isGroupedByCountry = MutableStateFlow(false)
    private val genreTree: StateFlow<Map<String, List<String>>> = MutableStateFlow<Map<String, List<String>>>(emptyMap())
    private val _selectedMainGenre = MutableStateFlow<String?>(null)
    private val _selectedSubGenre = MutableStateFlow<String?>(null)
    private val _currentGroupingGenre = MutableStateFlow<String?>(null)
    private val _groupedStationsByCountry = MutableStateFlow<List<GenreStations>>(emptyList())
    private val _subGenreViewMode = MutableStateFlow(SubGenreViewMode.LIST)
    
    fun setSelectedGenre(genre: String) {
        _selectedGenre.value = genre
        storageManager.saveSelectedGenre(genre)
        // Any genre change drops all pagination state, so paging starts over.
        genrePaginationCache.clear()
        
        if (genre.equals("All", ignoreCase = true)) {
            _isGroupedByCountry.value = false
            _currentGroupingGenre.value = null
            _selectedMainGenre.value = null
            _selectedSubGenre.value = null
            _groupedStationsByCountry.value = emptyList()
        } else {
            // A main genre is a tree key, matched case-insensitively, that has at least one
            // subgenre; a key with an empty list does not count as main.
            val isMainGenre = genreTree.value.entries.any { 
                it.key.equals(genre, ignoreCase = true) && it.value.isNotEmpty() 
            }
            
            val isCountryGenre = genre.length == 2 && genre.all { it.isLetter() && it.isUpperCase() }
            val isRussian = genre.equals("Russian", ignoreCase = true)
            
            // Russian keeps ALL_SUBGENRES only when that mode is already active; otherwise this
            // selection leaves the view mode unchanged.
            if (isRussian && _subGenreViewMode.value == SubGenreViewMode.ALL_SUBGENRES) {
                _selectedMainGenre.value = "Russian"
                // Не сбрасываем _subGenreViewMode, чтобы остаться в режиме ALL_SUBGENRES
            }
            // При выборе сабжанра
            else if (!isMainGenre && !isCountryGenre && !isRussian && genre != "All") {
                // Anything that is neither a main genre, a two-letter country code nor Russian is
                // treated as a subgenre.
                _subGenreViewMode.value = SubGenreViewMode.ALL_SUBGENRES
                _selectedMainGenre.value = null
            }
        }
    }
    
    fun loadTopStations() {
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null
            val cached = firebaseStorage.getStationsCache()
            // A non-empty cache wins and the network is not asked; an empty cached list falls
            // through to a fresh fetch.
            if (cached != null && cached.isNotEmpty()) {
                _stations.value = cached
                _isFromCache.value = true
                _isLoading.value = false
                return@launch
            }
            try {
                val stations = firebaseApi.getTopStations(80)
                _stations.value = stations
                _isFromCache.value = false
                // An empty response is shown but not cached, so it never overwrites a saved list.
                if (stations.isNotEmpty()) {
                    firebaseStorage.saveStationsCache(stations)
                }
            } catch (e: Exception) {
                _errorMessage.value = "Ошибка загрузки"
                _stations.value = emptyList()
            } finally {
                // Runs on success and on failure, so the loading flag is always cleared after a
                // fetch.
                _isLoading.value = false
            }
        }
    }

}
