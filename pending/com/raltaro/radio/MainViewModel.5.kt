package com.raltaro.radio

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.raltaro.radio.data.RadioStation
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private lateinit var context: Context
    lateinit var storageManager: StorageManager
    lateinit var myServerApi: MyServerApi

    private lateinit var _stations: MutableStateFlow<List<RadioStation>>
    private lateinit var _stationsByGenre: MutableStateFlow<List<GenreStations>>
    private lateinit var _isLoading: MutableStateFlow<Boolean>
    private lateinit var _errorMessage: MutableStateFlow<String>
    private lateinit var _isNetworkAvailable: MutableStateFlow<Boolean>
    private lateinit var _isFromCache: MutableStateFlow<Boolean>
    private lateinit var _activeGenres: MutableStateFlow<List<String>>
    
    private lateinit var _selectedLanguage: MutableStateFlow<String>
    private lateinit var _selectedBitrate: MutableStateFlow<Int>

    private lateinit var _isDataLoaded: MutableStateFlow<Boolean>

    // Кэш для пагинации по жанрам
    private lateinit var genrePaginationCache: MutableMap<String, GenrePaginationState>

    private lateinit var _selectedMainGenre: MutableStateFlow<String?>
    private lateinit var _selectedSubGenre: MutableStateFlow<String?>

    // Загрузить радиостанции главного жанра
    fun loadMainGenreStations(mainGenre: String) {
        viewModelScope.launch {
            try {
                _isLoading.value = true
                _selectedMainGenre.value = mainGenre
                // A new main genre clears any chosen sub-genre.
                _selectedSubGenre.value = null

                try {
                    // Only the first page (offset 0, 20 items) is loaded, replacing the current
                    // list.
                    val stations = myServerApi.getStationsByGenre(mainGenre, offset = 0, limit = 20)
                    _stations.value = stations
                } catch (e: Exception) {
                    _errorMessage.value = "Ошибка загрузки: ${e.message}"
                }
            } finally {
                // Loading is reset even when the request fails or the coroutine is cancelled.
                _isLoading.value = false
            }
        }
    }

    // Генерировать ключ кэша
    fun getCacheKey(genre: String, language: String, bitrate: Int): String {
        // A name of exactly two uppercase letters is keyed as a country, anything else as a genre:
        // ("DE", "en", 128) gives "country_DE_en_128", and ("rock", "en", 128) gives
        // "genre_rock_en_128".
        val type = if (genre.length == 2 && genre.all { it.isUpperCase() && it.isLetter() }) "country" else "genre"
        return "${type}_${genre}_${language}_${bitrate}"
    }

    // Установить язык с обновлением данных
    fun setSelectedLanguage(language: String) {
        // Cache keys include language and bitrate, so cached pages no longer match.
        _selectedLanguage.value = language
        // Очищаем кэш при смене языка
        genrePaginationCache.clear()
    }

    // Установить битрейт с обновлением данных
    fun setSelectedBitrate(bitrate: Int) {
        _selectedBitrate.value = bitrate
        // Очищаем кэш при смене битрейта
        genrePaginationCache.clear()
    }

    // Методы для получения активных и доступных жанров
    fun getAllAvailableGenres_2(): List<String> = getFullGenreList()

    fun getActiveGenres_2(): List<String> = _activeGenres.value

    private fun showGenreSkeletons() {
        val genres = _activeGenres.value
        val country = CountryDetector.getCountrySync(context)
        val allGenres = mutableListOf<String>()
        // Unlike the load order, "US" is not excluded here.
        if (country.isNotEmpty() && !genres.contains(country)) allGenres.add(country)
        allGenres.addAll(genres)
        
        // Each row starts as an empty placeholder for the skeleton view.
        _stationsByGenre.value = allGenres.map { GenreStations(it, emptyList(), false, 1, true) }
    }

    private fun loadStationsWithSmartFallback() {
        viewModelScope.launch {
            _isLoading.value = true
            // No active genres falls back to the default list.
            val genresToLoad = _activeGenres.value.ifEmpty { defaultGenreList }
            val country = CountryDetector.getCountrySync(context)
            
            val orderedGenres = mutableListOf<String>()
            // The detected country goes first unless it is empty, "US" or already among the
            // genres.
            if (country.isNotEmpty() && country != "US" && !genresToLoad.contains(country)) {
                orderedGenres.add(country)
            }
            orderedGenres.addAll(genresToLoad)

            // 1. Try loading from local fast cache first
            val cachedStations = storageManager.getGenresCache()
            val cacheTime = storageManager.getGenresCacheTimestamp()
            val cacheAge = System.currentTimeMillis() - cacheTime
            // The cache is used only while younger than 24 hours.
            val isCacheValid = cacheAge < 24 * 60 * 60 * 1000L // 24 hours

            if (cachedStations != null && cachedStations.isNotEmpty() && isCacheValid) {
                // Genres are matched case-insensitively, and cached genres no longer requested are
                // dropped.
                val filteredCacheData = cachedStations.filter { cached ->
                    orderedGenres.any { it.equals(cached.genre, ignoreCase = true) }
                }
                if (filteredCacheData.isNotEmpty()) {
                    val orderedData = applyGenreOrder(filteredCacheData)
                    _stationsByGenre.value = orderedData

                    _isFromCache.value = true
                    _isDataLoaded.value = true
                    _isLoading.value = false

                    // If cache is older than 12 hours, refresh in background quietly
                    if (cacheAge > 12 * 60 * 60 * 1000L) {
                        // A cache aged between 12 and 24 hours stays on screen and is refreshed
                        // quietly behind it.
                        loadStationsInBackground(orderedGenres)
                    }
                    // Returning here skips the skeletons, so cached rows are never replaced by
                    // empty placeholders.
                    return@launch
                }
            }

            // 2. If no cache or obsolete, show skeletons and load from server
            showGenreSkeletons()
            loadStationsInBackground(orderedGenres)
        }
    }

    fun refreshCacheInBackground() {
        viewModelScope.launch {
            try {
                val genresToLoad = _activeGenres.value
                // Unlike the initial load, there is no default-list fallback, so an empty
                // selection refreshes nothing.
                if (genresToLoad.isNotEmpty()) {
                    loadStationsInBackground(genresToLoad)
                }
            } catch (e: Exception) {
                // Тихая ошибка в фоновом обновлении
            }
        }
    }

    fun updateNetworkStatus(isAvailable: Boolean) {
        _isNetworkAvailable.value = isAvailable
    }
}
