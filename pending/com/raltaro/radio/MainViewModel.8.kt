package com.raltaro.radio

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    // ── Dependencies ──────────────────────────────────────────────────────────
    private val myServerApi = MyServerApi()

    private val PAGE_SIZE = 20

    /**
     * Loads the next page of stations for a genre or a country code, using the
     * local page cache when it has the page and saving fresh results back to it.
     */
    private fun loadMoreListMode(genre: String, currentPage: Int) {
        val cacheKey = "list_$genre"

        // Prevent duplicate in-flight requests
        if (isLoadingMoreForGenre[cacheKey] == true) return

        viewModelScope.launch {
            // viewModelScope starts this body at once when called on the main thread, so the flag
            // is set before a second call reaches the guard.
            isLoadingMoreForGenre[cacheKey] = true
            _isLoading.value = true

            try {
                val nextPage = currentPage + 1
                // Pages are zero-based from the caller's view: currentPage 0 gives nextPage 1 and
                // offset 20, so items 20 to 39.
                val offset = nextPage * PAGE_SIZE

                // Exactly two uppercase letters, such as "DE", count as a country code; "De" or
                // "rock" take the genre path.
                val stations = if (genre.length == 2 && genre.all { it.isLetter() && it.isUpperCase() }) {
                    // --- Check page cache for country stations ---
                    val storageManager = StorageManager(context)
                    val cachedCountryPage = storageManager.getCountryStationsPageCache(genre, nextPage)

                    // An empty cached page is a miss, so the backend is asked again.
                    if (cachedCountryPage != null && cachedCountryPage.isNotEmpty()) {
                        // Use the page from the local cache
                        addStationsToList(cachedCountryPage)
                        _isLoading.value = false
                        isLoadingMoreForGenre[cacheKey] = false
                        // The finally block still runs after this return.
                        return@launch
                    }

                    // --- Cache miss: fetch from backend ---
                    myServerApi.getStationsByCountry(genre, offset, PAGE_SIZE)
                    
                } else {
                    // --- Check page cache for genre stations ---
                    val storageManager = StorageManager(context)
                    val cachedGenrePage = storageManager.getMainGenreStationsPageCache(genre, nextPage)

                    if (cachedGenrePage != null && cachedGenrePage.isNotEmpty()) {
                        // Use the page from the local cache
                        addStationsToList(cachedGenrePage)
                        _isLoading.value = false
                        isLoadingMoreForGenre[cacheKey] = false
                        return@launch
                    }

                    // --- Cache miss: fetch from backend ---
                    val safeGenre = genre.lowercase().replace(" ", "-")
                    myServerApi.getStationsByGenre(safeGenre, offset, PAGE_SIZE)
                }

                if (stations.isNotEmpty()) {
                    // Pages are cached already sorted, so cache hits skip sorting.
                    val sorted = sortStations(stations)
                    addStationsToList(sorted)
                    
                    // Save the successfully fetched page to the local page cache
                    val storageManager = StorageManager(context)
                    if (genre.length == 2 && genre.all { it.isLetter() && it.isUpperCase() }) {
                        storageManager.saveCountryStationsPageCache(genre, nextPage, sorted)
                    } else {
                        storageManager.saveMainGenreStationsPageCache(genre, nextPage, sorted)
                    }
                } else {
                    // Backend returned empty -> no more pages available
                    val paginationKey = if (genre.length == 2 && genre.all { it.isLetter() && it.isUpperCase() }) {
                        "country_${genre}_${_selectedLanguage.value}_${_selectedBitrate.value}"
                    } else {
                        "genre_${genre}_${_selectedLanguage.value}_${_selectedBitrate.value}"
                    }
                    // Only an existing entry is marked exhausted. Empty results are never cached,
                    // so a later call retries the backend.
                    val currentState = genrePaginationCache[paginationKey]
                    if (currentState != null) {
                        genrePaginationCache[paginationKey] = currentState.copy(hasMorePages = false)
                    }
                }
            } catch (e: Exception) {
                // Errors are ignored; the loading flags are reset below
            } finally {
                // Runs on success, cache hit and error alike.
                _isLoading.value = false
                isLoadingMoreForGenre[cacheKey] = false
            }
        }
    }
    private val _isLoading = MutableStateFlow(false)
    private val isLoadingMoreForGenre = mutableMapOf<String, Boolean>()
    private val _selectedBitrate = MutableStateFlow(64)
    private val _selectedLanguage = MutableStateFlow("De")
    private val context = application.applicationContext
}
