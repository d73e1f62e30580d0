package com.raltaro.radio

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.raltaro.radio.data.RadioStation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val storageManager = StorageManager(application)
    /**
     * The language of the first configured locale picks the strings: "ru" uses the inline Russian
     * texts, any other language uses the app resources.
     */
    private var useRussianStrings: Boolean = application.resources.configuration.locales[0].language == "ru"
    private val noInternetCachedStr: String = if (useRussianStrings) "Нет интернета, показаны кэшированные данные" else application.getString(R.string.no_internet_cached)
    private val filterErrorWithMessageStr: String = if (useRussianStrings) "Ошибка фильтрации: %s" else application.getString(R.string.filter_error_with_message)

    private val _stations = MutableStateFlow<List<RadioStation>>(emptyList())

    private val _stationsByGenre = MutableStateFlow<List<GenreStations>>(emptyList())

    private val _isLoading = MutableStateFlow(false)

    private val _selectedGenre = MutableStateFlow("All")

    private val _errorMessage = MutableStateFlow<String?>(null)

    private val _isNetworkAvailable = MutableStateFlow(true)

    // Пагинация для кэша
    private val genrePaginationCache = mutableMapOf<String, GenrePaginationState>()

    // Группировка по странам
    private val _isGroupedByCountry = MutableStateFlow(false)

    private val _selectedMainGenre = MutableStateFlow<String?>(null)
    private val _selectedSubGenre = MutableStateFlow<String?>(null)
    private val _isLoadingNewGenre = MutableStateFlow(false)

    fun filterByGenre(genre: String, language: String, bitrate: Int, loadMore: Boolean) {
        // Any casing of "all" lands here, and the selected genre is stored as exactly "All".
        if (genre.equals("All", ignoreCase = true)) {
            _isLoadingNewGenre.value = false
            _isGroupedByCountry.value = false
            _selectedMainGenre.value = null
            _selectedSubGenre.value = null
            _selectedGenre.value = "All"
            // The "All" view is fed from _stationsByGenre, so the flat list is cleared.
            _stations.value = emptyList()

            viewModelScope.launch {
                _isLoading.value = true
                val savedGenres = storageManager.getGenresCache()
                // A non-empty saved genre cache is shown without a network call. A null or empty
                // cache falls through to a fresh load.
                if (savedGenres != null && savedGenres.isNotEmpty()) {
                    _stationsByGenre.value = savedGenres
                    _isLoading.value = false
                    return@launch
                }
                loadStationsWithSmartFallback()
            }
            return
        }

        if (genre in GROUPED_GENRES) {
            _selectedGenre.value = genre
            _selectedMainGenre.value = null
            loadStationsByGenreGroupedByCountry(genre)
            return
        }

        // Two upper-case letters are treated as a country code
        val isCountryCode = genre.length == 2 && genre.all { it.isLetter() && it.isUpperCase() }
        // The key combines genre, language and bitrate, so each combination has its own pagination
        // state.
        val cacheKey = getCacheKey(genre, language, bitrate)

        if (isCountryCode) {
            _selectedMainGenre.value = genre
            _selectedSubGenre.value = null
            _isGroupedByCountry.value = false
        } else {
            _selectedMainGenre.value = null
            _isGroupedByCountry.value = false
        }

        _selectedGenre.value = genre

        val cachedState = genrePaginationCache[cacheKey]
        // A request to load more always skips this shortcut, even when cached stations exist.
        if (!loadMore && cachedState != null && cachedState.stations.isNotEmpty()) {
            _stations.value = cachedState.stations
            _isLoading.value = false
            _isLoadingNewGenre.value = false
            return
        }

        viewModelScope.launch {
            try {
                // Offline: cached stations are shown if any exist. Without a cache the current
                // list is left as it is, and nothing is fetched.
                if (!_isNetworkAvailable.value) {
                    cachedState?.let {
                        _stations.value = it.stations
                        _errorMessage.value = if (useRussianStrings)
                            "Нет интернета, показаны кэшированные данные"
                        else
                            noInternetCachedStr
                    }
                    _isLoadingNewGenre.value = false
                    return@launch
                }

                val memoryState = MemoryMonitor.memoryState.value
                // Under critical memory, a cached genre shows only its first 10 stations and
                // nothing is fetched. An uncached genre still goes on to fetch.
                if (memoryState.isCritical()) {
                    cachedState?.let {
                        _stations.value = it.stations.take(10)
                        _isLoadingNewGenre.value = false
                        return@launch
                    }
                }

                if (isCountryCode) {
                    filterByCountry(genre, language, bitrate, loadMore)
                } else {
                    filterByGenreRegular(genre, language, bitrate, loadMore, cacheKey)
                }

                _isLoadingNewGenre.value = false
            } catch (e: Exception) {
                // A null exception message is rendered as the text "null" in both branches.
                _errorMessage.value = if (useRussianStrings)
                    "Ошибка фильтрации: ${e.message}"
                else
                    String.format(filterErrorWithMessageStr, e.message)
                _isLoading.value = false
                _isLoadingNewGenre.value = false
            }
        }
    }
}
