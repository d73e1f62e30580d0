package com.raltaro.radio

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.raltaro.radio.data.RadioStation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val context: Context = application.applicationContext

    private val storageManager = StorageManager(context)
    private val firebaseApi = FirebaseRadioApi()

    private val _stations = MutableStateFlow<List<RadioStation>>(emptyList())
    private val _stationsByGenre = MutableStateFlow<List<GenreStations>>(emptyList())
    private val _isLoading = MutableStateFlow(true)

    private val _selectedGenre = MutableStateFlow("All")

    private val _genres = MutableStateFlow(
        listOf("All") + getFullGenreList()
    )
    private val genres: StateFlow<List<String>> = _genres.asStateFlow()

    private var genreOrder = emptyList<String>()

    fun cleanOldPaginationCache() {
        val state = MemoryMonitor.memoryState.value
        if (state.isLowMemory) {
            // mutableMapOf keeps insertion order, so under low memory the five oldest cached
            // combinations survive and all later ones are dropped.
            val entries = genrePaginationCache.entries.toList()
            if (entries.size > 5) {
                entries.drop(5).forEach { (key, _) ->
                    genrePaginationCache.remove(key)
                }
            }
        }
    }

    fun getCurrentPaginationState(
        genre: String,
        language: String = "all",
        bitrate: Int = 0
    ): GenrePaginationState? {
        // A genre of exactly two upper-case letters, such as "DE", counts as a country code and
        // gets a "country_" key; "Rock" gets a "genre_" key. The same rule is used by
        // isCountryGenre and by the tag filters.
        val isCountry = genre.length == 2 && genre.all { it.isLetter() && it.isUpperCase() }
        val cacheKey = if (isCountry) {
            "country_${genre}_${language}_${bitrate}"
        } else {
            "genre_${genre}_${language}_${bitrate}"
        }
        // Returns null when nothing has been loaded yet for this genre, language and bitrate
        // combination.
        return genrePaginationCache[cacheKey]
    }

    private fun updatePaginationState(
        cacheKey: String,
        newStations: List<RadioStation>,
        hasMore: Boolean,
        currentPage: Int
    ) {
        val currentState = genrePaginationCache[cacheKey]
        // New pages are appended to the cached ones and de-duplicated by stationuuid, keeping the
        // first copy. For example, 20 cached plus 20 new with 3 overlaps gives 37 stations.
        val updatedStations = if (currentState != null) {
            val existing = currentState.stations
            (existing + newStations).distinctBy { it.stationuuid }
        } else {
            newStations
        }

        val newState = GenrePaginationState(
            currentPage = currentPage,
            totalStations = updatedStations.size,
            hasMore = hasMore,
            isLoading = false,
            stations = updatedStations
        )
        genrePaginationCache[cacheKey] = newState

        // The visible list becomes the whole accumulated list, not just the latest page.
        _stations.value = updatedStations
    }

    fun clearGenrePaginationCache() {
        genrePaginationCache.clear()
    }

    fun loadMoreStationsForCurrentGenre() {
        val genre = _selectedGenre.value
        val language = _selectedLanguage.value
        val bitrate = _selectedBitrate.value

        val cacheKey = getCacheKey(genre, language, bitrate)
        val currentState = genrePaginationCache[cacheKey]

        // With no cached state there is nothing to continue from, so the first page is loaded
        // instead.
        if (currentState == null) {
            filterByGenre(genre, language, bitrate, loadMore = false)
            return
        }

        // The loading flag is cleared here because no further request will clear it.
        if (!currentState.hasMore) {
            _isLoading.value = false
            return
        }

        // A page request is already running for this key; starting another would load the same
        // page twice.
        if (currentState.isLoading) {
            return
        }

        filterByGenre(genre, language, bitrate, loadMore = true)
    }

    private val _activeGenres = MutableStateFlow<List<String>>(emptyList())

    private val _selectedLanguage = MutableStateFlow<String>("all")

    private val _selectedBitrate = MutableStateFlow<Int>(0)

    private val genrePaginationCache = mutableMapOf<String, GenrePaginationState>()

    private fun updateGenresList() {
        val country = CountryDetector.getCountrySync(context)
        val activeGenres = _activeGenres.value

        val genresList = mutableListOf<String>()
        genresList.add("All")

        // "US" is never added as its own tab, and an empty country adds nothing.
        if (country.isNotEmpty() && country != "US" && !genresList.contains(country)) {
            genresList.add(country)
        }

        activeGenres.forEach { tag ->
            if (!genresList.contains(tag) && tag != "All") {
                genresList.add(tag)
            }
        }

        _genres.value = genresList
    }

    fun getAllGenresWithCountry(): List<String> {
        val country = CountryDetector.getCountrySync(context)
        val genresList = mutableListOf<String>()

        if (country.isNotEmpty() && country != "US") {
            genresList.add(country)
        }

        genresList.addAll(getFullGenreList())

        return genresList.distinct()
    }

    private fun loadActiveGenres() {
        var activeGenres: List<String> = storageManager.getActiveGenres()
        val country = CountryDetector.getCountrySync(context)

        if (activeGenres.isEmpty()) {
            activeGenres = defaultGenreList
        }

        // The detected country is put first when missing and is saved back, so the stored list
        // includes it from then on.
        if (country.isNotEmpty()) {
            val mutableList = activeGenres.toMutableList()
            if (!mutableList.contains(country)) {
                mutableList.add(0, country)
            }
            activeGenres = mutableList
        }

        _activeGenres.value = activeGenres
        storageManager.saveActiveGenres(activeGenres)
        updateGenresList()
    }

    fun setActiveGenres(genres: List<String>) {
        // Drops blanks, duplicates and "All", and keeps only known genres or two-letter upper-case
        // country codes.
        val cleanGenres = genres
            .filter { it.isNotBlank() }
            .distinct()
            .filter { it != "All" }
            .filter { tag ->
                tag in getFullGenreList() || (tag.length == 2 && tag.all { it.isLetter() && it.isUpperCase() })
            }

        _activeGenres.value = cleanGenres
        storageManager.saveActiveGenres(cleanGenres)

        updateGenresList()

        val currentGenres = _stationsByGenre.value
        if (currentGenres.isNotEmpty()) {
            // Keeps loaded rows only for genres that are still active, in the new order. Active
            // genres without loaded stations get no row until the background load fills them.
            val filteredGenres = currentGenres.filter { cleanGenres.contains(it.genre) }
            val reorderedGenres = cleanGenres.mapNotNull { genre ->
                filteredGenres.find { it.genre == genre }
            }
            _stationsByGenre.value = reorderedGenres
            storageManager.saveGenresCache(reorderedGenres)
        }

        viewModelScope.launch {
            loadStationsInBackground(cleanGenres)
        }
    }

    fun loadGenresByCountry() {
        viewModelScope.launch {
            try {
                val country = CountryDetector.getCountry(context)

                updateGenresList()

                val stations = firebaseApi.getStationsByCountryCode(
                    countryCode = country,
                    limit = 20,
                    offset = 0
                )

                if (stations.isNotEmpty()) {
                    _stations.value = stations
                    _selectedGenre.value = country
                    val countryGenreStations = listOf(
                        GenreStations(
                            genre = country,
                            stations = stations,
                            hasMore = stations.size >= 20,
                            currentPage = 1,
                            isLoading = false
                        )
                    )

                    val currentList = _stationsByGenre.value.toMutableList()
                    // Only one country row is kept, and it always sits at index 0.
                    currentList.removeAll { isCountryGenre(it) }
                    currentList.add(0, countryGenreStations[0])

                    _stationsByGenre.value = currentList
                    storageManager.saveGenresCache(currentList)
                }

            } catch (e: Exception) {
                // Country stations are optional; failures are ignored.
            }
        }
    }

    private fun applyGenreOrder(genres: List<GenreStations>): List<GenreStations> {
        // Without a saved order, defaultGenreList decides the order.
        val currentGenreOrder = if (genreOrder.isNotEmpty()) genreOrder else defaultGenreList

        if (currentGenreOrder.isNotEmpty() && genres.isNotEmpty()) {
            val orderedGenres = mutableListOf<GenreStations>()
            val genreMap = genres.associateBy { it.genre }

            currentGenreOrder.forEach { genre ->
                genreMap[genre]?.let { orderedGenres.add(it) }
            }

            // Genres absent from the order keep their relative order and go after the ordered
            // ones.
            val defaultGenres = genres.filter { genre ->
                genre.genre !in currentGenreOrder.toSet()
            }

            val result = orderedGenres + defaultGenres
            // This refreshes the tab list as a side effect of every reorder that has rows.
            updateGenresList()
            return result
        }
        return genres
    }

    fun reorderGenres(newOrder: List<String>) {
        val cleanOrder = newOrder
            .filter { it.isNotBlank() }
            .distinct()
            .filter { it != "All" }
            .filter { tag ->
                tag in getFullGenreList() || (tag.length == 2 && tag.all { it.isLetter() && it.isUpperCase() })
            }

        genreOrder = cleanOrder
        storageManager.saveGenreOrder(cleanOrder)

        // The new order also replaces the active genres, so genres left out of it are deactivated.
        _activeGenres.value = cleanOrder
        storageManager.saveActiveGenres(cleanOrder)

        updateGenresList()

        val currentGenres = _stationsByGenre.value
        if (currentGenres.isNotEmpty()) {
            val reorderedGenres = applyGenreOrder(currentGenres)
            _stationsByGenre.value = reorderedGenres
            storageManager.saveGenresCache(reorderedGenres)
        }
    }

    fun getGenreOrder(): List<String> = genreOrder

    companion object {
        internal fun stationUuid(station: RadioStation) = station.stationuuid

        // A genre made of two upper-case letters is a country code.
        internal fun isCountryGenre(genreStations: GenreStations): Boolean =
            genreStations.genre.length == 2 && genreStations.genre.all { it.isLetter() && it.isUpperCase() }

        private fun matchesGenreFilter(query: String, station: RadioStation): Boolean {
            return when {
                // Only the exact lowercase "all" matches everything. Any other query is a
                // case-insensitive substring match on language, country or tags.
                query == "all" -> true
                station.language?.contains(query, ignoreCase = true) == true -> true
                station.country?.contains(query, ignoreCase = true) == true -> true
                station.tags?.contains(query, ignoreCase = true) == true -> true
                else -> false
            }
        }
    }
}
