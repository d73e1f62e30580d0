/*
 * Holds the radio app's UI state as StateFlows and fills them from StorageManager caches,
 * MyServerApi, FirebaseRadioApi and FirebaseStorageManager. Genre rows live in _stationsByGenre, a
 * flat station list in _stations, and per-country rows in _groupedStationsByCountry; most loaders
 * launch in viewModelScope, raise the shared _isLoading flag, write one of these flows and clear
 * the flag in finally. A genre name made of two upper-case letters is treated as a country code
 * throughout and routed to country endpoints. Paging is tracked both in GenrePaginationState
 * entries keyed by getCacheKey and in the currentPage and hasMore fields of each GenreStations
 * row. Construction restores the saved genre, active genres, genre order and recent stations, then
 * starts the cached-or-network load of the genre rows.
 */
package com.raltaro.radio

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.raltaro.radio.data.RadioStation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import android.content.Context
import kotlinx.coroutines.withTimeoutOrNull
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Extends AndroidViewModel; its Application supplies the applicationContext handed to every
 * storage and API helper, a context that is not tied to any single Activity.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Guards loadStationsByGenreGroupedByCountry against a second run while one is active; it is
     * set inside the launched coroutine and cleared in that coroutine's finally.
     */
    private var isGroupedLoading = false

    // Флаг для выбора русских строк
    private var useRussianStrings: Boolean = application.resources.configuration.locales[0].language == "ru"
    /**
     * Fixed at construction from the locale check above, so a later setUseRussianStrings call does
     * not change this text; filterByGenre tests useRussianStrings itself before falling back to
     * it.
     */
    private val noInternetCachedStr: String = if (useRussianStrings) "Нет интернета, показаны кэшированные данные" else application.getString(R.string.no_internet_cached)
    /**
     * Format string with one %s slot that filterByGenre fills with the exception message when a
     * filter load throws.
     */
    private val filterErrorWithMessageStr: String = if (useRussianStrings) "Ошибка фильтрации: %s" else application.getString(R.string.filter_error_with_message)

    /**
     * Shared StorageManager used by most methods; several methods construct their own
     * StorageManager(context) for their reads and writes instead of using this one.
     */
    internal val storageManager = StorageManager(application.applicationContext)
    /**
     * Application context used for string resources, CountryDetector calls, the API helpers and
     * the per-call StorageManager instances.
     */
    private val context = application.applicationContext
    
    /**
     * Read when the loaders build their messages, not when it is set.
     */
    fun setUseRussianStrings(use: Boolean) {
        useRussianStrings = use
    }
    
    // Строки из ресурсов
    private val noStationsFoundStr: String = context.getString(R.string.no_stations_found)
    /**
     * Error text shown by filterAllGenres when useRussianStrings is false.
     */
    private val filterErrorStr: String = context.getString(R.string.filter_error)
    /**
     * Format string taking the genre name; filterByGenreRegular fills it when the flat list is
     * still empty after a load.
     */
    private val noStationsForGenreStr: String = context.getString(R.string.no_stations_for_genre)
    
    /**
     * Client for the app's own server; internal so the loader extension functions in other files
     * of this package can call it.
     */
    internal val myServerApi = MyServerApi(context)
    internal val firebaseApi = FirebaseRadioApi(context)
    internal val firebaseStorage = FirebaseStorageManager(context)
    private val gson = Gson()
    
    /**
     * Flat list behind the single-genre, country, search and sub-genre views; internal because the
     * extension loaders in other files write it directly.
     */
    internal val _stations = MutableStateFlow<List<RadioStation>>(emptyList())
    val stations: StateFlow<List<RadioStation>> = _stations.asStateFlow()
    
    /**
     * One GenreStations row per genre or country code, each carrying its own currentPage, hasMore
     * and isLoading values that the paging methods update in place by index.
     */
    internal val _stationsByGenre = MutableStateFlow<List<GenreStations>>(emptyList())
    val stationsByGenre: StateFlow<List<GenreStations>> = _stationsByGenre.asStateFlow()
    
    /**
     * Busy flag shared by every loader; whichever coroutine finishes first resets it, and
     * loadMoreStationsForListMode returns without loading while it is true.
     */
    internal val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * Starts as "All"; init replaces it with the saved genre unless that value is blank or "All".
     */
    private val _selectedGenre = MutableStateFlow("All")
    val selectedGenre: StateFlow<String> = _selectedGenre.asStateFlow()
    
    private val _genres = MutableStateFlow<List<String>>(emptyList())
    val genres: StateFlow<List<String>> = _genres.asStateFlow()
    
    /**
     * User-visible message; refreshAllData also uses it for a success notice that it clears again
     * after 2 seconds.
     */
    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()
    
    // Недавние станции (последние выбранные пользователем)
    private val _recentStations = MutableStateFlow<List<RadioStation>>(emptyList())
    val recentStations: StateFlow<List<RadioStation>> = _recentStations.asStateFlow()
    
    // Статус сети
    private val _isNetworkAvailable = MutableStateFlow(true)
    /**
     * Written only through updateNetworkStatus; filterByGenre reads it and serves the pagination
     * cache instead of the network while it is false.
     */
    val isNetworkAvailable: StateFlow<Boolean> = _isNetworkAvailable.asStateFlow()
    
    // Статус загрузки из кэша
    private val _isFromCache = MutableStateFlow(false)
    /**
     * True when the rows or stations shown came from a cache or from the built-in default genre
     * rows rather than from a fresh fetch.
     */
    val isFromCache: StateFlow<Boolean> = _isFromCache.asStateFlow()
    
    // Ошибка пагинации
    private val _paginationError = MutableStateFlow<String?>(null)
    val paginationError: StateFlow<String?> = _paginationError.asStateFlow()
    
    // Флаг загрузки дополнительных станций для каждого жанра
    private val _isLoadingMoreForGenre = mutableMapOf<String, Boolean>()
    
    // Порядок жанров
    private var genreOrder: List<String> = emptyList()
    
    // Активные жанры
    private val _activeGenres = MutableStateFlow<List<String>>(defaultGenreList)
    /**
     * Genres the user enabled, which may include one or more two-letter country codes;
     * loadActiveGenres puts the detected country at the front.
     */
    val activeGenres: StateFlow<List<String>> = _activeGenres.asStateFlow()
    
    // Все доступные жанры
    private val _allAvailableGenres = MutableStateFlow<List<String>>(defaultGenreList)
    val allAvailableGenres: StateFlow<List<String>> = _allAvailableGenres.asStateFlow()
    
    // Язык
    private val _selectedLanguage = MutableStateFlow("all")
    /**
     * Language filter where "all" means no filtering; it is part of every pagination cache key,
     * which is why changing it clears genrePaginationCache.
     */
    val selectedLanguage: StateFlow<String> = _selectedLanguage.asStateFlow()

    private val _selectedBitrate = MutableStateFlow(0)
    /**
     * Minimum bitrate filter where 0 disables it; like the language it is part of every pagination
     * cache key.
     */
    val selectedBitrate: StateFlow<Int> = _selectedBitrate.asStateFlow()
    
    // Флаг загрузки данных
    private val _isDataLoaded = MutableStateFlow(false)
    /**
     * Becomes true after the first successful row load; until then filterAllGenres only resets the
     * grouping state and returns.
     */
    val isDataLoaded: StateFlow<Boolean> = _isDataLoaded.asStateFlow()
    
    // Кэш загруженных данных для каждого жанра
    val genrePaginationCache = mutableMapOf<String, GenrePaginationState>()
    
    // Полные списки станций для каждого жанра
    private val fullGroupStations = mutableMapOf<String, List<RadioStation>>() // genre -> полный список станций
    
    // Флаг группировки по странам
    private val _isGroupedByCountry = MutableStateFlow(false)
    /**
     * True while the per-country view of a grouped genre is shown; loadMoreStationsForGenre uses
     * it to route paging to loadMoreGroupedCountry.
     */
    val isGroupedByCountry: StateFlow<Boolean> = _isGroupedByCountry.asStateFlow()
    
    // Иерархические жанры
    private val _genreTree = MutableStateFlow<Map<String, List<String>>>(emptyMap())
    /**
     * Main genre to sub-genre names from the server; setSelectedGenre treats a genre as a main
     * genre only when its entry here has at least one sub-genre.
     */
    val genreTree: StateFlow<Map<String, List<String>>> = _genreTree.asStateFlow()
    
    private val _mainGenres = MutableStateFlow<List<String>>(emptyList())
    /**
     * Keys of the genre tree, in the iteration order of the map the server call returned.
     */
    val mainGenres: StateFlow<List<String>> = _mainGenres.asStateFlow()
    
    /**
     * Internal so the extension loaders and setSubGenreViewMode share it; a two-letter upper-case
     * value here means a country was selected.
     */
    internal val _selectedMainGenre = MutableStateFlow<String?>(null)
    val selectedMainGenre: StateFlow<String?> = _selectedMainGenre.asStateFlow()
    
    internal val _selectedSubGenre = MutableStateFlow<String?>(null)
    val selectedSubGenre: StateFlow<String?> = _selectedSubGenre.asStateFlow()
    
    // Сохранённые поджанры
    private val _savedSubGenres = MutableStateFlow<List<GenreStations>>(emptyList())
    /**
     * Snapshot of the sub-genre rows taken when switching to LIST mode; switching back to
     * ALL_SUBGENRES or FAVORITES restores it instead of reloading.
     */
    val savedSubGenres: StateFlow<List<GenreStations>> = _savedSubGenres.asStateFlow()
    
    // Жанр, для которого сгруппированы станции
    private val _currentGroupingGenre = MutableStateFlow<String?>(null)
    /**
     * Genre whose per-country rows _groupedStationsByCountry holds; set by
     * loadStationsByGenreGroupedByCountry and null after returning to "All".
     */
    val currentGroupingGenre: StateFlow<String?> = _currentGroupingGenre.asStateFlow()
    
    // Станции, сгруппированные по странам
    private val _groupedStationsByCountry = MutableStateFlow<List<GenreStations>>(emptyList())
    /**
     * One GenreStations row per country, with the country code stored in the genre field.
     */
    val groupedStationsByCountry: StateFlow<List<GenreStations>> = _groupedStationsByCountry.asStateFlow()
    
    // Флаг загрузки нового жанра
    private val _isLoadingNewGenre = MutableStateFlow(false)
    /**
     * Raised at the start of a grouped load and cleared when that load or a filterByGenre call
     * finishes.
     */
    val isLoadingNewGenre: StateFlow<Boolean> = _isLoadingNewGenre.asStateFlow()
    /**
     * Page size for grouped-country paging; hasMore there stays true only when a page returns
     * exactly this many stations.
     */
    private val STATIONS_PER_PAGE = 20
    /**
     * In-flight guard keyed by a mode prefix plus the genre ("grouped_", "list_", "regular_"), so
     * each paging mode blocks only repeats of itself for the same genre.
     */
    private val isLoadingMoreForGenre = mutableMapOf<String, Boolean>()

    /**
     * Page size for list-mode paging; page n starts at offset n * 20.
     */
    private val PAGE_SIZE = 20

    /**
     * Kotlin runs this block in declaration order, so properties declared below it are not yet
     * initialised while these calls run; anything they touch has to be declared above.
     */
    init {
        // Восстанавливаем сохранённый жанр или используем "All" по умолчанию
        val savedGenre = storageManager.getSelectedGenre()
        // A blank or "All" value keeps the default, so only a real genre is restored.
        if (savedGenre != "All" && savedGenre.isNotBlank()) {
            _selectedGenre.value = savedGenre
        }
        
        // Загружаем активные жанры
        loadActiveGenres()
        
        // Loaded before the fallback load below, because applyGenreOrder uses defaultGenreList
        // whenever genreOrder is still empty.
        loadGenreOrder()
        loadRecentStations()
        // Starts the cached-or-network fill of the genre rows, using the active genres loaded just
        // above.
        loadStationsWithSmartFallback()
    }
    
    // Режим отображения поджанров
    enum class SubGenreViewMode {
        LIST,         // 1 навантаження — звичайний режим
        ALL_SUBGENRES,// 2 навантаження — окремий список каналів Всі піджанри
        FAVORITES     // 3 навантаження — тільки обрані піджанри
    }
    
    /**
     * Starts in ALL_SUBGENRES; setSubGenreViewMode changes it and reloads the rows for the
     * selected main genre.
     */
    private val _subGenreViewMode = MutableStateFlow(SubGenreViewMode.ALL_SUBGENRES)
    val subGenreViewMode: StateFlow<SubGenreViewMode> = _subGenreViewMode.asStateFlow()
    
    // Избранные поджанры
    internal val _favoriteSubGenres = MutableStateFlow<List<String>>(storageManager.getFavoriteSubGenres())
    val favoriteSubGenres: StateFlow<List<String>> = _favoriteSubGenres.asStateFlow()
    
    // Все доступные поджанры
    internal val _allSubGenres = MutableStateFlow<List<String>>(emptyList())
    val allSubGenres: StateFlow<List<String>> = _allSubGenres.asStateFlow()
    // Main genre whose sub-genre stations loadSubGenresWithMode last put in _stationsByGenre.
    internal var subGenresMainGenre: String? = null

    /**
     * Fetches the genre tree and publishes both the map and its keys; a failure leaves the
     * previous tree and main-genre list in place.
     */
    fun loadGenresTree() {
        viewModelScope.launch {
            try {
                val tree = myServerApi.getGenresTree()
                _genreTree.value = tree
                _mainGenres.value = tree.keys.toList()
            } catch (e: Exception) {
                // Ошибка загрузки дерева жанров игнорируется
            }
        }
    }
    
    /**
     * Builds one row per RUSSIAN_SUBGENRES entry, reusing a non-empty row already in
     * _stationsByGenre (name matched ignoring case) and otherwise fetching the first 20 stations
     * from the server. Requests run one after another, and an exception anywhere in the loop
     * abandons the whole build, leaving the rows as they were.
     */
    private fun loadRussianAllSubGenres() {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                val allSubGenresList = mutableListOf<GenreStations>()
                
                RUSSIAN_SUBGENRES.forEach { subGenre ->
                    // First try to reuse already loaded stations for this genre
                    val existingSubGenre = _stationsByGenre.value.find { it.genre.equals(subGenre, ignoreCase = true) }
                    if (existingSubGenre != null && existingSubGenre.stations.isNotEmpty()) {
                        allSubGenresList.add(existingSubGenre)
                        // return@forEach ends only this lambda call, so it works like continue and
                        // moves on to the next sub-genre.
                        return@forEach
                    }

                    val stations = myServerApi.getStationsBySubGenre(
                        mainGenre = "Russian",
                        subGenre = subGenre,
                        offset = 0,
                        limit = 20
                    )
                    val sortedStations = sortStations(stations)
                    // A sub-genre with no stations gets no row at all.
                    if (sortedStations.isNotEmpty()) {
                        // hasMore compares the raw response size, so exactly 20 results marks the
                        // row as possibly having another page.
                        allSubGenresList.add(
                            GenreStations(
                                genre = subGenre,
                                stations = sortedStations,
                                hasMore = stations.size == 20,
                                currentPage = 1,
                                isLoading = false
                            )
                        )
                    }
                }
                
                // The flat list is cleared so only the sub-genre rows stay populated.
                _stationsByGenre.value = allSubGenresList
                _stations.value = emptyList()
                
            } catch (e: Exception) {
                // Swallow the failure silently, don't show error in UI
            } finally {
                _isLoading.value = false
            }
        }
    }
    
    /**
     * Resets sub-genre state and the flat list synchronously, then loads the first 20 stations of
     * the genre without sorting them; a null genre only clears state.
     */
    fun selectMainGenre(genre: String?) {
        _selectedMainGenre.value = genre
        subGenresMainGenre = null
        _selectedSubGenre.value = null
        _stations.value = emptyList()
        
        if (genre != null) {
            // Set before launching, so observers see the busy state immediately instead of after
            // the coroutine is scheduled.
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
            _isLoading.value = false
        }
    }
    
    fun getFullGenreList(): List<String> {
    return fullGenreList
    }
    

    /**
     * Switches how the selected main genre's sub-genres are shown. LIST snapshots the current rows
     * into _savedSubGenres and loads a flat list; the other two modes restore that snapshot when
     * it is non-empty and otherwise load rows according to whether the main genre is a country,
     * "Russian" or anything else. Without a selected main genre only the mode value changes.
     */
    fun setSubGenreViewMode(mode: SubGenreViewMode) {
        _subGenreViewMode.value = mode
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
                        // Both flows are cleared synchronously, before the loader's coroutine
                        // starts, so the previous rows are gone while the flat list loads.
                        _stationsByGenre.value = emptyList()
                
                        if (isCountry) {
                            // Country codes use loadAllStationsForCountry, which fetches 20
                            // stations; other main genres use loadAllStationsForMainGenre, which
                            // fetches up to 100.
                            loadAllStationsForCountry(mainGenre)
                        } else {
                            loadAllStationsForMainGenre(mainGenre)
                        }
                    }

        SubGenreViewMode.ALL_SUBGENRES -> {
            // ALL_SUBGENRES and FAVORITES restore the same snapshot, so switching between them
            // shows the rows that were saved, whichever mode produced them.
            if (_savedSubGenres.value.isNotEmpty()) {
                _stationsByGenre.value = _savedSubGenres.value
                _stations.value = emptyList()
            } else {
                if (isCountry) {
                    viewModelScope.launch { loadCountrySubGenres(mainGenre) }
                } else if (isRussia) {
                    loadRussianAllSubGenres()
                } else {
                    viewModelScope.launch { loadSubGenresWithMode(mainGenre, mode) }
                }
            }
        }
        
        SubGenreViewMode.FAVORITES -> {
            if (_savedSubGenres.value.isNotEmpty()) {
                _stationsByGenre.value = _savedSubGenres.value
                _stations.value = emptyList()
            } else {
                if (isCountry) {
                    viewModelScope.launch { loadCountrySubGenres(mainGenre) }
                } else if (isRussia) {
                    // Russian FAVORITES uses loadRussianSubGenres, which builds its rows from the
                    // active genres rather than from RUSSIAN_SUBGENRES.
                    loadRussianSubGenres()
                } else {
                    viewModelScope.launch { loadSubGenresWithMode(mainGenre, mode) }
                }
            }
        }
    }
}

/**
 * Appends the page after page to _stations, reading StorageManager's page cache first and
 * otherwise fetching from the server at offset nextPage * 20. It returns without loading while any
 * load runs or when the list already covers the requested page: with 40 stations currentPage is 2,
 * so page 1 (nextPage 2) does nothing while page 2 (nextPage 3) loads offset 60.
 */
fun loadMoreStationsForListMode(genre: String, page: Int) {
    viewModelScope.launch {
        // Проверяем, не идет ли уже загрузка
        if (_isLoading.value) return@launch
        
        // Проверяем, нужно ли загружать следующую страницу
        val currentCount = _stations.value.size
        val stationsPerPage = 20
        val currentPage = currentCount / stationsPerPage
        val nextPage = page + 1
        
        if (nextPage <= currentPage) return@launch
        
        _isLoading.value = true
        
        try {
            val offset = nextPage * stationsPerPage
            
            // Сначала пробуем взять страницу из кэша
            val stationsList = storageManager.getMainGenreStationsPageCache(genre, nextPage)
            
            // Cached pages are added as stored, without sorting again; addStationsToList drops any
            // station whose stationuuid is already shown.
            if (!stationsList.isNullOrEmpty()) {
                addStationsToList(stationsList)
            } else {
                val newStations = myServerApi.getStationsByGenre(genre.lowercase(), offset, stationsPerPage)
                val sortedStations = sortStations(newStations)

                if (sortedStations.isNotEmpty()) {
                    // Only non-empty pages are cached, so an empty result is requested again next
                    // time.
                    storageManager.saveMainGenreStationsPageCache(genre, nextPage, sortedStations)
                    addStationsToList(sortedStations)
                } else {
                    // Update the pagination state for this genre
                    val cacheKey = "genre_${genre}_all_0"
                    val state = genrePaginationCache[cacheKey]
                    if (state != null) {
                        genrePaginationCache[cacheKey] = state.copy(hasMore = false)
                    }
                }
            }
            
        } catch (e: Exception) {
            // Ошибка, но не показываем пользователю
        } finally {
            _isLoading.value = false
        }
    }
}

    /**
     * Appends only stations whose stationuuid is not already in _stations, keeping the existing
     * order: with A,B shown and B,C given, the list becomes A,B,C. When nothing is new, no value
     * is written to the flow.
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
     * Builds Russian sub-genre rows from the active genres minus "KZ" and "All", reusing non-empty
     * rows already loaded and otherwise fetching the first SUBGENRE_PAGE_SIZE stations of each
     * sub-genre under "Russian".
     */
    internal fun loadRussianSubGenres() {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                val activeGenres = _activeGenres.value
                val subGenres = activeGenres.filter { it != "KZ" && it != "All" }
                if (subGenres.isEmpty()) {
                    _stationsByGenre.value = emptyList()
                    // The early return still passes through finally, so _isLoading is reset after
                    // the rows are cleared.
                    return@launch
                }
                val result = mutableListOf<GenreStations>()
                for (subGenre in subGenres) {
                    // Reuse already loaded stations of this sub-genre when there are any
                    val cached = _stationsByGenre.value.firstOrNull { it.genre.equals(subGenre, ignoreCase = true) }
                    if (cached != null && cached.stations.isNotEmpty()) {
                        result.add(cached)
                    } else {
                        val stations = myServerApi.getStationsBySubGenre("Russian", subGenre, 0, SUBGENRE_PAGE_SIZE)
                        val sorted = sortStations(stations)
                        if (sorted.isNotEmpty()) {
                            // Positional arguments: hasMore is true when a full page of 20 came
                            // back, currentPage is 1 and isLoading is false.
                            result.add(GenreStations(subGenre, sorted, stations.size == SUBGENRE_PAGE_SIZE, 1, false))
                        }
                    }
                }
                _stationsByGenre.value = result
                _stations.value = emptyList()
            } catch (e: Exception) {
                // Load errors are ignored here; only the loading flag is reset
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Adds the sub-genre, or removes every case-insensitive match of it, then saves the whole
     * list; toggling "rock" removes an existing "Rock". In FAVORITES mode the rows are reloaded
     * for the selected main genre so the change shows at once.
     */
    fun toggleFavoriteSubGenre(subGenre: String) {
        val favorites = _favoriteSubGenres.value.toMutableList()
        if (favorites.any { it.equals(subGenre, ignoreCase = true) }) {
            favorites.removeAll { it.equals(subGenre, ignoreCase = true) }
        } else {
            favorites.add(subGenre)
        }
        _favoriteSubGenres.value = favorites
        storageManager.saveFavoriteSubGenres(favorites)
        // Refresh the favourites view so the change shows at once
        if (_subGenreViewMode.value == SubGenreViewMode.FAVORITES) {
            val mainGenre = _selectedMainGenre.value
            if (mainGenre != null) {
                viewModelScope.launch { loadSubGenresWithMode(mainGenre, SubGenreViewMode.FAVORITES) }
            }
        }
    }

    /**
     * Matching ignores case, the same way toggleFavoriteSubGenre decides whether to add or remove.
     */
    fun isSubGenreFavorite(subGenre: String): Boolean =
        _favoriteSubGenres.value.any { it.equals(subGenre, ignoreCase = true) }

    /**
     * Replaces _stations with one sorted page of a sub-genre. Pages count from 1, so page 1 starts
     * at offset 0 and page 3 at offset 40. The selected main and sub-genre are set before the
     * fetch and stay set even if it fails.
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

    /**
     * Sorts tags by the first order entry each contains, ignoring case, with unmatched tags last;
     * the order is the saved genre order or defaultGenreList. With order [rock, jazz], tags [jazz
     * fusion, indie, hard rock] become [hard rock, jazz fusion, indie]. Unmatched tags are
     * appended a second time and then removed by distinct, so each tag appears once.
     */
    internal fun applySubGenreOrder(subGenres: List<String>): List<String> {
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
     * Most votes first, then most clicks, then name ascending; with equal votes, a station with
     * 500 clicks ranks above one with 100.
     */
    internal fun sortStations(list: List<RadioStation>): List<RadioStation> {
        return list.sortedWith(
            compareByDescending<RadioStation> { it.votes }
                .thenByDescending { it.clickcount }
                .thenBy { it.name }
        )
    }

    // Загрузить радиостанции главного жанра
    fun loadMainGenreStations(mainGenre: String) {
        viewModelScope.launch {
            try {
                _isLoading.value = true
                _selectedMainGenre.value = mainGenre
                _selectedSubGenre.value = null

                try {
                    // Unlike selectMainGenre, the genre is sent without lower-casing and the
                    // result is shown unsorted.
                    val stations = myServerApi.getStationsByGenre(mainGenre, offset = 0, limit = 20)
                    _stations.value = stations
                } catch (e: Exception) {
                    _errorMessage.value = "Ошибка загрузки: ${e.message}"
                }
            } finally {
                _isLoading.value = false
            }
        }
    }

    // Генерировать ключ кэша
    fun getCacheKey(genre: String, language: String, bitrate: Int): String {
        // Keys look like "genre_Rock_all_0" or, for a two-letter upper-case code,
        // "country_DE_en_128"; any change in genre, language or bitrate selects a different entry.
        val type = if (genre.length == 2 && genre.all { it.isUpperCase() && it.isLetter() }) "country" else "genre"
        return "${type}_${genre}_${language}_${bitrate}"
    }

    // Установить язык с обновлением данных
    fun setSelectedLanguage(language: String) {
        // The whole cache is cleared, including entries for other genres, not only those stored
        // under the previous language.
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
    fun getAllAvailableGenres(): List<String> = getFullGenreList()

    fun getActiveGenres(): List<String> = _activeGenres.value

    /**
     * Publishes placeholder rows with no stations and isLoading true for each active genre,
     * preceded by the detected country when it is not already active, so rows are visible while
     * loadStationsInBackground runs.
     */
    private fun showGenreSkeletons() {
        val genres = _activeGenres.value
        val country = CountryDetector.getCountrySync(context)
        val allGenres = mutableListOf<String>()
        if (country.isNotEmpty() && !genres.contains(country)) allGenres.add(country)
        allGenres.addAll(genres)
        
        _stationsByGenre.value = allGenres.map { GenreStations(it, emptyList(), false, 1, true) }
    }

    /**
     * Chooses between cached rows and a network load. The genre list is the active genres, or
     * defaultGenreList when that is empty, with the detected country prepended unless it is "US"
     * or already listed. A cache younger than 24 hours with rows for any of those genres is shown
     * at once; otherwise skeleton rows are shown and the network load starts.
     */
    private fun loadStationsWithSmartFallback() {
        viewModelScope.launch {
            _isLoading.value = true
            val genresToLoad = _activeGenres.value.ifEmpty { defaultGenreList }
            val country = CountryDetector.getCountrySync(context)
            
            val orderedGenres = mutableListOf<String>()
            if (country.isNotEmpty() && country != "US" && !genresToLoad.contains(country)) {
                orderedGenres.add(country)
            }
            orderedGenres.addAll(genresToLoad)

            // 1. Try loading from local fast cache first
            val cachedStations = storageManager.getGenresCache()
            val cacheTime = storageManager.getGenresCacheTimestamp()
            val cacheAge = System.currentTimeMillis() - cacheTime
            // 24 hours is 86,400,000 ms; a cache written 30 hours ago fails this check even when
            // its genres match.
            val isCacheValid = cacheAge < 24 * 60 * 60 * 1000L // 24 hours

            if (cachedStations != null && cachedStations.isNotEmpty() && isCacheValid) {
                // Cached rows for genres no longer active are dropped; matching ignores case, so a
                // cached "rock" row survives an active "Rock".
                val filteredCacheData = cachedStations.filter { cached ->
                    orderedGenres.any { it.equals(cached.genre, ignoreCase = true) }
                }
                if (filteredCacheData.isNotEmpty()) {
                    val orderedData = applyGenreOrder(filteredCacheData)
                    _stationsByGenre.value = orderedData

                    _isFromCache.value = true
                    _isDataLoaded.value = true
                    // Cleared here because the early return below skips the network path that
                    // would otherwise reset it.
                    _isLoading.value = false

                    // If cache is older than 12 hours, refresh in background quietly
                    if (cacheAge > 12 * 60 * 60 * 1000L) {
                        // Between 12 and 24 hours old, the cached rows stay on screen while fresh
                        // rows load; the background load replaces them when it publishes.
                        loadStationsInBackground(orderedGenres)
                    }
                    return@launch
                }
            }

            // 2. If no cache or obsolete, show skeletons and load from server
            showGenreSkeletons()
            loadStationsInBackground(orderedGenres)
        }
    }

    /**
     * Reloads the active genres without showing skeletons; the try only covers starting the load,
     * because loadStationsInBackground launches its own coroutine.
     */
    fun refreshCacheInBackground() {
        viewModelScope.launch {
            try {
                val genresToLoad = _activeGenres.value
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

    /**
     * Loads one page per genre in up to three network passes and publishes the rows. The first
     * two-letter upper-case entry is taken as the country and loaded separately unless it is "US";
     * every other entry is a genre. Pass one allows 5 s per genre, pass two retries missing genres
     * with 3 s, and pass three retries with 5 s and adds placeholder rows for genres that still
     * fail. A pass that completes every genre publishes, caches and returns; otherwise the final
     * block publishes whatever loaded, or default rows when nothing did, and calls
     * filterAllGenres.
     */
    private fun loadStationsInBackground(targetGenres: List<String>) {
        viewModelScope.launch {
            val memoryState = MemoryMonitor.memoryState.value
            // Under critical memory the in-memory pagination cache and FirebaseStorageManager's
            // cache are dropped before loading starts.
            if (memoryState.isCritical) {
                clearGenrePaginationCache()
                firebaseStorage.clearAllCache()
            }

            // Only the first code found is loaded as a country; the filter below also removes any
            // further two-letter entries, so those are loaded by neither path.
            val countryCode = targetGenres.firstOrNull { it.length == 2 && it.all { char -> char.isLetter() && char.isUpperCase() } }
            val genresToLoad = targetGenres.filter { !(it.length == 2 && it.all { char -> char.isLetter() && char.isUpperCase() }) }

            val allStations = mutableListOf<GenreStations>()

            // Станции страны (двухбуквенный код в списке жанров)
            if (countryCode != null && countryCode != "US") {
                try {
                    // withTimeoutOrNull yields null after 5 s, which leads to the Firebase
                    // fallback exactly as an empty result would.
                    val countryStations = withTimeoutOrNull(5000L) {
                        loadCountryStations(countryCode)
                    }
                    if (countryStations != null && countryStations.isNotEmpty()) {
                        allStations.add(
                            GenreStations(
                                countryCode,
                                countryStations,
                                countryStations.size >= 20,
                                1,
                                false
                            )
                        )
                    } else {
                        // The fallback asks FirebaseRadioApi for 20 stations of the country at
                        // offset 0.
                        val fallbackCountryStations =
                            firebaseApi.getStationsByCountryCode(countryCode, 20, 0)
                        if (fallbackCountryStations.isNotEmpty()) {
                            allStations.add(
                                GenreStations(
                                    countryCode,
                                    fallbackCountryStations,
                                    fallbackCountryStations.size >= 20,
                                    1,
                                    false
                                )
                            )
                        }
                    }
                } catch (e: Exception) {
                }
            }

            // Загружаем остальные жанры
            try {
                for (genre in genresToLoad) {
                    try {
                        // Genre keys are lower-cased with spaces turned into dashes, so "Hip Hop"
                        // becomes "hip-hop"; Locale.ROOT keeps the lower-casing the same whatever
                        // the device locale is.
                        val genreKey = genre.lowercase(Locale.ROOT).replace(" ", "-")
                        val stations = withTimeoutOrNull(5000L) {
                            loadGenreStations(genreKey)
                        }
                        if (stations != null && stations.isNotEmpty()) {
                            // In this first pass hasMore needs exactly 20 stations; the later
                            // passes use 20 or more.
                            allStations.add(
                                GenreStations(
                                    genre,
                                    stations,
                                    stations.size == 20,
                                    1,
                                    false
                                )
                            )
                        }
                    } catch (e: Exception) {
                    }
                }

                // Complete means every genre has a non-empty row matched by exact name and, when a
                // country was requested, a country-code row exists as well.
                val allGenresLoaded = genresToLoad.all { genre -> allStations.any { it.genre == genre && it.stations.isNotEmpty() } }
                val hasCountryStations = allStations.any { station -> station.genre.length == 2 && station.genre.all { char -> char.isLetter() && char.isUpperCase() } }
                if (allGenresLoaded && (countryCode == null || hasCountryStations)) {
                    val orderedStations = applyGenreOrder(allStations)
                    _stationsByGenre.value = orderedStations
                    // Saved twice: once under the "all" key, then through the call without a key
                    // argument, which loadStationsWithSmartFallback, resetToAll and filterByGenre
                    // read back.
                    storageManager.saveGenresCache(orderedStations, "all")
                    _isDataLoaded.value = true
                    logGenreCounts("ФИНАЛЬНОЕ СОСТОЯНИЕ")
                    if (_stationsByGenre.value.isNotEmpty()) {
                        storageManager.saveGenresCache(_stationsByGenre.value)
                    }
                    _isLoading.value = false
                    return@launch
                }
                // A partial result is published and cached before the retries, so rows appear as
                // soon as any genre has arrived.
                if (allStations.isNotEmpty()) {
                    val orderedStations = applyGenreOrder(allStations)
                    _stationsByGenre.value = orderedStations
                    storageManager.saveGenresCache(orderedStations)
                }
            } catch (e: Exception) {
            }

            // Повторная загрузка недостающих жанров с меньшим таймаутом
            try {
                // Missing means no non-empty row with exactly that genre name.
                val missingGenres = genresToLoad.filter { genre -> allStations.none { it.genre == genre && it.stations.isNotEmpty() } }
                if (missingGenres.isEmpty()) {
                    // With every genre present only a missing country row is retried, through
                    // FirebaseStorageManager, and inserted at index 0 before applyGenreOrder sorts
                    // the rows.
                    if (countryCode != null && countryCode != "US" &&
                        allStations.none { station -> station.genre.length == 2 && station.genre.all { char -> char.isLetter() && char.isUpperCase() } }
                    ) {
                        val countryStations =
                            firebaseStorage.getStationsByGenreFromFirebase(countryCode, 20, 0)
                        if (countryStations != null && countryStations.isNotEmpty()) {
                            allStations.add(
                                0,
                                GenreStations(
                                    countryCode,
                                    countryStations,
                                    countryStations.size >= 20,
                                    1,
                                    false
                                )
                            )
                        }
                    }
                    if (allStations.isNotEmpty()) {
                        val orderedStations = applyGenreOrder(allStations)
                        _stationsByGenre.value = orderedStations
                        storageManager.saveGenresCache(orderedStations)
                    }
                    _isLoading.value = false
                    return@launch
                }

                // Second pass over the missing genres, with a shorter 3 s limit per genre.
                for (genre in missingGenres) {
                    try {
                        val stations = withTimeoutOrNull(3000L) {
                            loadGenreStations(genre.lowercase(Locale.ROOT).replace(" ", "-"))
                        }
                        if (stations != null && stations.isNotEmpty()) {
                            allStations.add(
                                GenreStations(
                                    genre,
                                    stations,
                                    stations.size >= 20,
                                    1,
                                    false
                                )
                            )
                        }
                    } catch (e: Exception) {
                    }
                }

                if (countryCode != null && countryCode != "US" &&
                    allStations.none { station -> station.genre.length == 2 && station.genre.all { char -> char.isLetter() && char.isUpperCase() } }
                ) {
                    try {
                        val countryStations =
                            firebaseStorage.getStationsByGenreFromFirebase(countryCode, 20, 0)
                        if (countryStations != null && countryStations.isNotEmpty()) {
                            allStations.add(
                                0,
                                GenreStations(
                                    countryCode,
                                    countryStations,
                                    countryStations.size >= 20,
                                    1,
                                    false
                                )
                            )
                        }
                    } catch (e: Exception) {
                    }
                }

                // Same completeness check as after the first pass, without the country condition.
                if (genresToLoad.all { genre -> allStations.any { it.genre == genre && it.stations.isNotEmpty() } }) {
                    val orderedStations = applyGenreOrder(allStations)
                    _stationsByGenre.value = orderedStations
                    storageManager.saveGenresCache(orderedStations, "all")
                    logGenreCounts("ФИНАЛЬНОЕ СОСТОЯНИЕ")
                    storageManager.saveGenresCache(_stationsByGenre.value)
                    _isLoading.value = false
                    return@launch
                }
            } catch (e: Exception) {
            }

            // Последняя попытка: не загруженные жанры помечаются пустыми
            try {
                // Third pass: genres still without a non-empty row after the retries above.
                val stillMissingGenres = genresToLoad.filter { genre -> allStations.none { it.genre == genre && it.stations.isNotEmpty() } }
                if (stillMissingGenres.isEmpty()) {
                    if (allStations.isNotEmpty()) {
                        val orderedStations = applyGenreOrder(allStations)
                        _stationsByGenre.value = orderedStations
                        storageManager.saveGenresCache(orderedStations)
                    }
                    _isLoading.value = false
                    return@launch
                }

                for (genre in stillMissingGenres) {
                    try {
                        val stations = withTimeoutOrNull(5000L) {
                            loadGenreStations(genre.lowercase(Locale.ROOT).replace(" ", "-"))
                        }
                        if (stations != null && stations.isNotEmpty()) {
                            // At most 20 stations are kept, while hasMore is decided from the
                            // untrimmed size.
                            allStations.add(
                                GenreStations(
                                    genre,
                                    stations.take(20),
                                    stations.size >= 20,
                                    1,
                                    false
                                )
                            )
                        } else {
                            // addEmptyGenre adds a placeholder row to _stationsByGenre only when
                            // no row with that name exists yet.
                            addEmptyGenre(genre)
                        }
                    } catch (e: Exception) {
                        addEmptyGenre(genre)
                    }
                }

                if (countryCode != null && countryCode != "US" &&
                    allStations.none { station -> station.genre.length == 2 && station.genre.all { char -> char.isLetter() && char.isUpperCase() } }
                ) {
                    try {
                        val countryStations =
                            firebaseApi.getStationsByCountryCode(countryCode, 20, 0)
                        if (countryStations.isNotEmpty()) {
                            allStations.add(
                                0,
                                GenreStations(
                                    countryCode,
                                    countryStations,
                                    countryStations.size >= 20,
                                    1,
                                    false
                                )
                            )
                        }
                    } catch (e: Exception) {
                    }
                }
            } catch (e: Exception) {
            }

            // Применяем порядок жанров перед показом
            if (allStations.isNotEmpty()) {
                // Final publish of everything that loaded, in saved genre order; only this path
                // marks the data as loaded besides the complete-result returns.
                val orderedStations = applyGenreOrder(allStations)
                _stationsByGenre.value = orderedStations
                _isDataLoaded.value = true
                storageManager.saveGenresCache(orderedStations)
            } else {
                // Если все пустое, пробуем дефолтные данные
                loadDefaultDataFromAssets()
            }

            logGenreCounts("ФИНАЛЬНОЕ СОСТОЯНИЕ")
            _isLoading.value = false
            // filterAllGenres rebuilds the rows against the full genre list, and it returns early
            // unless _isDataLoaded was set above.
            filterAllGenres()
        }
    }

    /**
     * Reads the entry under getCacheKey; the defaults match entries stored with language "all" and
     * bitrate 0.
     */
    fun getGenrePaginationState(genre: String, language: String = "all", bitrate: Int = 0): GenrePaginationState? {
        val cacheKey = getCacheKey(genre, language, bitrate)
        return genrePaginationCache[cacheKey]
    }

    /**
     * Merges a page into the pagination entry for this genre, language and bitrate, and replaces
     * the entry with currentPage and hasMore as passed in.
     */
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
            // duplicates. With A,B cached and B,C arriving, the result is A,B,C and totalStations is
            // 3.
            val existingIds = currentState.stations.map { it.stationuuid }.toSet()
            val uniqueNewStations = newStations.filter { it.stationuuid !in existingIds }
            currentState.stations + uniqueNewStations
        } else {
            newStations
        }

        val newState = GenrePaginationState(
            currentPage = currentPage,
            totalStations = finalStations.size,
            hasMore = hasMore,
            isLoading = false,
            stations = finalStations
        )
        genrePaginationCache[cacheKey] = newState

        // The merged list also becomes the flat list shown to the user.
        _stations.value = finalStations
    }

    /**
     * Copies a genre's pagination entry, looked up with the current language and bitrate, into
     * that genre's row.
     */
    fun updateGenreStationsFromPagination(genre: String) {
        val currentList = _stationsByGenre.value.toMutableList()
        val index = currentList.indexOfFirst { it.genre == genre }

        if (index != -1) {
            val languageValue = _selectedLanguage.value
            val bitrateValue = _selectedBitrate.value
            val paginationState = getGenrePaginationState(genre, languageValue, bitrateValue)

            if (paginationState != null) {
                val currentGenreStations = currentList[index]

                // The row is replaced only when the station counts differ, so an entry of the same
                // size is not copied even if its stations differ.
                if (currentGenreStations.stations.size != paginationState.stations.size) {
                    currentList[index] = currentGenreStations.copy(
                        stations = paginationState.stations,
                        hasMore = paginationState.hasMore,
                        currentPage = paginationState.currentPage,
                        isLoading = false
                    )
                    _stationsByGenre.value = currentList
                }
            }
        }
    }

    /**
     * Routes a load-more request: grouped country rows go to loadMoreGroupedCountry, LIST mode to
     * loadMoreListMode and anything else to loadMoreRegularGenre. The default currentPage is the
     * row's own currentPage, or 0 when the genre has no row.
     */
    fun loadMoreStationsForGenre(genre: String, currentPage: Int = _stationsByGenre.value.find { it.genre == genre }?.currentPage ?: 0) {
        // A country code (two uppercase letters) identifies a country group
        val isTwoUpperLetters = genre.length == 2 && genre.all { it.isLetter() && it.isUpperCase() }

        // Grouped mode needs all three conditions: the grouped flag, a country-code name and a
        // current grouping genre listed in GROUPED_GENRES, compared ignoring case.
        val isGroupedGenre = _currentGroupingGenre.value?.let { currentGenre ->
            GROUPED_GENRES.any { it.equals(currentGenre, ignoreCase = true) }
        } ?: false

        val isGroupedMode = _isGroupedByCountry.value && isTwoUpperLetters && isGroupedGenre

        if (isGroupedMode) {
            loadMoreGroupedCountry(genre)
        } else if (_subGenreViewMode.value == SubGenreViewMode.LIST) {

            loadMoreListMode(genre, currentPage)
        } else {

            loadMoreRegularGenre(genre, currentPage)
        }
    }

    /**
     * Hands the row's stations to the player as its navigation playlist; a null player, a missing
     * row or an empty row leaves the player's playlist unchanged.
     */
    fun updateNavigationPlaylistForGenre(genre: String, radioPlayerManager: RadioPlayerManager?) {
        if (radioPlayerManager != null) {

            val genreStations = _stationsByGenre.value.find { it.genre == genre }?.stations ?: emptyList()

            if (genreStations.isNotEmpty()) {
                radioPlayerManager.setNavigationPlaylistFromApp(genreStations, genre)
            }
        }
    }

    /**
     * Appends the next page to one country row in grouped mode, using the row's station count as
     * the offset, so a row holding 20 stations asks for offset 20. On success it also updates
     * fullGroupStations, the per-country genre cache and the list of loaded countries, which
     * loadStationsByGenreGroupedByCountry reads to decide which countries to fill next time.
     */
    private fun loadMoreGroupedCountry(countryCode: String) {
        val cacheKey = "grouped_$countryCode"

        // Checked before launching, so repeated taps start only one coroutine; the flag itself is
        // set once the coroutine runs.
        if (isLoadingMoreForGenre[cacheKey] == true) return

        viewModelScope.launch {
            isLoadingMoreForGenre[cacheKey] = true

            val currentList = _groupedStationsByCountry.value.toMutableList()
            val index = currentList.indexOfFirst { it.genre == countryCode }

            if (index == -1) {
                isLoadingMoreForGenre[cacheKey] = false
                return@launch
            }

            val stationGroup = currentList[index]

            // Every later copy starts from this pre-load snapshot, so each exit path also clears
            // isLoading.
            currentList[index] = stationGroup.copy(isLoading = true)
            // A copy is published so later edits to currentList do not change the value observers
            // already hold.
            _groupedStationsByCountry.value = currentList.toList()

            val genre = _currentGroupingGenre.value
            if (genre == null) {
                // Without a grouping genre there is nothing to query, so the row only leaves its
                // loading state.
                currentList[index] = stationGroup.copy(isLoading = false)
                _groupedStationsByCountry.value = currentList.toList()
                isLoadingMoreForGenre[cacheKey] = false
                return@launch
            }

            try {
                val newStations = myServerApi.getStationsByCountryAndGenre(
                    countryCode = countryCode,
                    genre = genre,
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

                    // hasMore stays true only for a full page of STATIONS_PER_PAGE (20); a page of
                    // 7 ends paging for this country.
                    currentList[index] = stationGroup.copy(
                        stations = updatedStations,
                        hasMore = newStations.size == STATIONS_PER_PAGE,
                        currentPage = nextPage,
                        isLoading = false
                    )
                    _groupedStationsByCountry.value = currentList.toList()

                    fullGroupStations[countryCode] = updatedStations

                    // A separate StorageManager instance handles these cache writes.
                    val freshStorageManager = StorageManager(context)
                    freshStorageManager.saveCountryGenreCache(countryCode, genre, updatedStations)

                    val currentLoaded = freshStorageManager.getLoadedCountries(genre) ?: emptyList()
                    if (countryCode !in currentLoaded) {
                        // The country is recorded once per genre, so the next grouped load of this
                        // genre fills it along with the first five countries.
                        freshStorageManager.saveLoadedCountries(genre, currentLoaded + countryCode)
                    }
                } else {
                    // An empty page ends paging for this row without touching its stations.
                    currentList[index] = stationGroup.copy(
                        hasMore = false,
                        isLoading = false
                    )
                    _groupedStationsByCountry.value = currentList.toList()
                }

            } catch (e: Exception) {
                currentList[index] = stationGroup.copy(isLoading = false)
                _groupedStationsByCountry.value = currentList.toList()
            } finally {
                isLoadingMoreForGenre[cacheKey] = false
            }
        }
    }

    /**
     * Loads the next page of stations for a genre or a country code, using the
     * local page cache when it has the page and saving fresh results back to it.
     */
    private fun loadMoreListMode(genre: String, currentPage: Int) {
        val cacheKey = "list_$genre"

        // Prevent duplicate in-flight requests
        if (isLoadingMoreForGenre[cacheKey] == true) return

        viewModelScope.launch {
            isLoadingMoreForGenre[cacheKey] = true
            _isLoading.value = true

            try {
                val nextPage = currentPage + 1
                // Offset is taken from nextPage: currentPage 0 gives nextPage 1 and offset 20,
                // currentPage 2 gives offset 60.
                val offset = nextPage * PAGE_SIZE

                val stations = if (genre.length == 2 && genre.all { it.isLetter() && it.isUpperCase() }) {
                    // --- Check page cache for country stations ---
                    val storageManager = StorageManager(context)
                    val cachedCountryPage = storageManager.getCountryStationsPageCache(genre, nextPage)

                    if (cachedCountryPage != null && cachedCountryPage.isNotEmpty()) {
                        // Use the page from the local cache
                        addStationsToList(cachedCountryPage)
                        // The early return still runs finally, which resets the same two flags
                        // again.
                        _isLoading.value = false
                        isLoadingMoreForGenre[cacheKey] = false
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
                    // Country codes are sent unchanged, genres lower-cased with dashes; the page
                    // cache stays keyed by the unconverted genre name.
                    myServerApi.getStationsByGenre(safeGenre, offset, PAGE_SIZE)
                }

                if (stations.isNotEmpty()) {
                    // Only freshly fetched pages are sorted before adding; pages read from the
                    // cache were sorted when they were saved.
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
                    // The key is built the same way getCacheKey does for the current language and
                    // bitrate, so only that entry's hasMore is turned off; when no entry exists,
                    // nothing records the end.
                    val currentState = genrePaginationCache[paginationKey]
                    if (currentState != null) {
                        genrePaginationCache[paginationKey] = currentState.copy(hasMore = false)
                    }
                }
            } catch (e: Exception) {
                // Errors are ignored; the loading flags are reset below
            } finally {
                _isLoading.value = false
                isLoadingMoreForGenre[cacheKey] = false
            }
        }
    }

    // Încărcare regulată (pentru orice altă secțiune)
    private fun loadMoreRegularGenre(genre: String, currentPage: Int) {
        // Loads the next page of a genre row, first adding an empty row with hasMore true and
        // currentPage 0 when the genre has none. A row whose hasMore is false is left alone. The
        // first page replaces the row's stations and later pages are appended as returned, and the
        // result is mirrored into the "all" genres cache.
        val loadingKey = "regular_$genre"
        if (isLoadingMoreForGenre[loadingKey] == true) return

        var genreIndex = _stationsByGenre.value.indexOfFirst { it.genre == genre }
        if (genreIndex == -1) {
            val newGenre = GenreStations(genre, emptyList(), true, 0, false)
            _stationsByGenre.value = _stationsByGenre.value.toMutableList().apply { add(newGenre) }
            genreIndex = _stationsByGenre.value.indexOfFirst { it.genre == genre }
            // genreIndex is fixed here and reused after the fetch, so the order of rows has to
            // stay the same while the request is in flight.
            if (genreIndex == -1) return
        }
        val loadingGenre = _stationsByGenre.value[genreIndex]
        if (!loadingGenre.hasMore) return

        // 🔍 Detectează prima pagină
        val isFirstPage = (loadingGenre.stations.isEmpty() && loadingGenre.currentPage == 0)

        // isFirstPage holds only for a row with no stations and currentPage 0, such as the
        // placeholder created above; with currentPage 1, nextPage is 2 and offset is 20.
        viewModelScope.launch {
            isLoadingMoreForGenre[loadingKey] = true
            val updated = _stationsByGenre.value.toMutableList()
            updated[genreIndex] = loadingGenre.copy(isLoading = true)
            _stationsByGenre.value = updated.toList()

            try {
                val pageSize = 20
                // The first page starts at offset 0; later pages start after the pages loaded
                val nextPage = if (isFirstPage) 1 else currentPage + 1
                // With currentPage 1, nextPage is 2 and offset is 20.
                val offset = if (isFirstPage) 0 else currentPage * pageSize
                // Replace spaces with dashes
                val normalizedGenre = genre.lowercase().replace(" ", "-")
                val rawStations = myServerApi.getStationsByGenre(normalizedGenre, offset, pageSize)
                val newStations = sortStations(rawStations)

                // hasMore is true only when exactly 20 stations arrived.
                val hasMore = newStations.size == pageSize
                val loaded = _stationsByGenre.value.toMutableList()
                val mergedStations: List<RadioStation>
                if (isFirstPage) {
                    mergedStations = newStations
                    loaded[genreIndex] = loadingGenre.copy(
                        stations = mergedStations, hasMore = hasMore, currentPage = nextPage, isLoading = false
                    )
                } else {
                    val current = loaded[genreIndex]
                    mergedStations = current.stations + newStations
                    loaded[genreIndex] = current.copy(
                        stations = mergedStations, hasMore = hasMore, currentPage = nextPage, isLoading = false
                    )
                }
                _stationsByGenre.value = loaded.toList()

                // Keep the "all" genres cache in step with the loaded stations
                val manager = StorageManager(context)
                // Only genres already present in the "all" cache are updated; a genre missing
                // there is not added by this step.
                val cached = manager.getGenresCache("all") ?: emptyList()
                val updatedCache = cached.map {
                    if (it.genre == genre) {
                        it.copy(stations = mergedStations, hasMore = hasMore, currentPage = nextPage)
                    } else {
                        it
                    }
                }
                manager.saveGenresCache(updatedCache, "all")

            } catch (e: Exception) {
                val fallbackUpdated = _stationsByGenre.value.toMutableList()
                fallbackUpdated[genreIndex] = loadingGenre.copy(isLoading = false, hasMore = false)
                _stationsByGenre.value = fallbackUpdated.toList()
            } finally {
                isLoadingMoreForGenre[loadingKey] = false
            }
        }
    }

    private fun loadGenreOrder() {
        genreOrder = storageManager.getGenreOrder()
    }

    // ========== GENRE FILTER ==========

    fun filterAllGenres(language: String = "ignored", bitrate: Int = 112) {
        // Grouping is switched off before the data check, so even a call that returns early leaves
        // grouped mode.
        _isGroupedByCountry.value = false
        _currentGroupingGenre.value = null
        _groupedStationsByCountry.value = emptyList()

        if (!_isDataLoaded.value) return

        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null

            try {
                // Every genre in the full list gets a row. Inactive genres reuse cached stations
                // or get an empty row with hasMore true and currentPage 0; only active genres
                // without cached stations are fetched.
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
                    // Seeding the "all" cache from the visible rows lets the loop below reuse them
                    // instead of fetching each active genre again.
                    if (hasRealData) {
                        cachedAllGenres = currentFullList
                        storageManager.saveGenresCache(cachedAllGenres, "all")
                    }
                }

                val baseGenreList = mutableListOf<GenreStations>()

                for (genreName in allGenres) {
                    val isActive = currentFilter.any { it.equals(genreName, ignoreCase = true) }
                    // Cached rows match by exact name, while the active check above ignores case.
                    val existingGenre = cachedAllGenres.find { it.genre == genreName }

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
                        val genreApiName = genreName.lowercase().replace(" ", "-")
                        // First page for an active genre without cached stations; the name is
                        // lower-cased with spaces as dashes for the server.
                        val stations = myServerApi.getStationsByGenre(genreApiName, 0, 20)

                        if (stations.isNotEmpty()) {
                            val newGenreStation = GenreStations(genreName, stations, stations.size == 20, currentPage = 1)
                            baseGenreList.add(newGenreStation)
                            // The "all" cache is saved after each fetched genre, so genres fetched
                            // so far stay cached if the loop is interrupted.
                            cachedAllGenres = cachedAllGenres + newGenreStation
                            storageManager.saveGenresCache(cachedAllGenres, "all")
                        } else {
                            baseGenreList.add(GenreStations(genreName, emptyList(), true, 0, false))
                        }
                    } catch (e: Exception) {
                        baseGenreList.add(GenreStations(genreName, emptyList(), true, 0, false))
                    }
                }

                // Active genres come first in activeGenres order, then the inactive ones
                // alphabetically.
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
        // Membership ignores case, so an active "rock" pulls up a "Rock" row; inactive rows sort
        // by case-sensitive name, where "Zouk" comes before "ambient".
        val lower = activeGenres.map { it.lowercase() }
        val active = genres.filter { it.genre.lowercase() in lower }
        val inactive = genres.filter { it.genre.lowercase() !in lower }
        val sortedActive = active.sortedBy { genreStation ->
            activeGenres.indexOfFirst { it.equals(genreStation.genre, ignoreCase = true) }
        }
        val sortedInactive = inactive.sortedBy { it.genre }
        return sortedActive + sortedInactive
    }

    /**
     * Returns the country cache when it is non-empty; otherwise fetches 20 stations, caches a
     * non-empty result and returns it. Any exception becomes an empty list.
     */
    private suspend fun loadStationsForCountry(countryCode: String): List<RadioStation> {
        return try {
            val cached = storageManager.getCountryStationsCache(countryCode)
            if (cached != null && cached.isNotEmpty()) return cached

            val stations = myServerApi.getStationsByCountry(countryCode, 0, 20)
            if (stations.isNotEmpty()) {
                storageManager.saveCountryStationsCache(countryCode, stations)
            }
            stations
        } catch (e: Exception) {
            emptyList()
        }
    }
    
    private fun logGenreCounts(place: String) {
        val genres = _stationsByGenre.value
    }
    
    /**
     * Puts country-code rows first, with the detected country ahead of the other codes (sortedBy
     * is stable, so those keep their order), followed by the remaining rows in saved genre order.
     */
    private fun applyGenreOrderWithCountry(genres: List<GenreStations>): List<GenreStations> {
        val countryCode = CountryDetector.getCountrySync(context)
        // Country genres are two-letter upper-case codes
        val countryGenres = genres.filter { it.genre.length == 2 && it.genre.all { c -> c.isLetter() && c.isUpperCase() } }
        val otherGenres = genres.filterNot { it.genre.length == 2 && it.genre.all { c -> c.isLetter() && c.isUpperCase() } }
        val sortedCountries = countryGenres.sortedBy { if (it.genre == countryCode) 0 else 1 }
        val sortedOther = applyGenreOrder(otherGenres)
        return sortedCountries + sortedOther
    }
    
    /**
     * Produces the same ordering as applyGenreOrderWithCountry; no row is removed.
     */
    private fun filterAndSortGenres(genres: List<GenreStations>): List<GenreStations> {
        val countryCode = CountryDetector.getCountrySync(context)
        val countryGenres = genres.filter { it.genre.length == 2 && it.genre.all { c -> c.isLetter() && c.isUpperCase() } }
        val otherGenres = genres.filterNot { it.genre.length == 2 && it.genre.all { c -> c.isLetter() && c.isUpperCase() } }
        val sortedCountries = countryGenres.sortedBy { if (it.genre == countryCode) 0 else 1 }
        val sortedOther = applyGenreOrder(otherGenres)
        return sortedCountries + sortedOther
    }
    
    /**
     * Replaces the first row with the same genre name, or appends the row at the end when none
     * exists.
     */
    private fun addOrUpdateGenre(genreStations: GenreStations) {
        val currentList = _stationsByGenre.value.toMutableList()
        val index = currentList.indexOfFirst { it.genre == genreStations.genre }
        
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
        
        if (index == -1) {
            currentList.add(GenreStations(genre, emptyList(), hasMore = false, currentPage = 1))
            _stationsByGenre.value = currentList.toList()
        }
    }
    
    /**
     * Appends only stations with an unseen stationuuid and forces hasMore false when the page
     * brought nothing new, so a server that repeats its last page stops further paging. The row is
     * rebuilt through the constructor, so isLoading takes the GenreStations default. A genre
     * without a row is ignored.
     */
    private fun updateGenreStations(genre: String, newStations: List<RadioStation>, page: Int, hasMore: Boolean) {
        val currentList = _stationsByGenre.value.toMutableList()
        val index = currentList.indexOfFirst { it.genre == genre }
        
        if (index == -1) return
        
        val existing = currentList[index]
        val existingUuids = existing.stations.map { it.stationuuid }.toSet()
        val uniqueNew = newStations.filter { !existingUuids.contains(it.stationuuid) }
        
        val actualHasMore = if (uniqueNew.isEmpty()) false else hasMore
        
        val updatedStations = existing.stations.toMutableList()
        updatedStations.addAll(uniqueNew)
        
        currentList[index] = GenreStations(
            genre = genre,
            stations = updatedStations,
            hasMore = actualHasMore,
            currentPage = page
        )
        _stationsByGenre.value = currentList.toList()
    }
    
    /**
     * Changes only the hasMore flag of the named row; a genre without a row is ignored.
     */
    private fun updateGenreHasMore(genre: String, hasMore: Boolean) {
        val currentList = _stationsByGenre.value.toMutableList()
        val index = currentList.indexOfFirst { it.genre == genre }
        if (index != -1) {
            currentList[index] = currentList[index].copy(hasMore = hasMore)
            _stationsByGenre.value = currentList
        }
    }
    
    /**
     * Publishes an empty, non-paging row for each defaultGenreList entry and saves them through
     * FirebaseStorageManager; the rows are built in code from that list.
     */
    private suspend fun loadDefaultDataFromAssets() {
        try {
            val defaultGenres = defaultGenreList.map { genre ->
                GenreStations(
                    genre = genre,
                    stations = emptyList(),
                    hasMore = false,
                    currentPage = 1
                )
            }
            if (defaultGenres.isNotEmpty()) {
                _stationsByGenre.value = defaultGenres
                _isFromCache.value = true
                firebaseStorage.saveGenresCache(defaultGenres)
            }
        } catch (e: Exception) {
            _errorMessage.value = "Не удалось загрузить данные"
        }
    }
    
    /**
     * Saves the selection and clears every pagination entry. "All", compared ignoring case, leaves
     * grouped mode and clears the main and sub-genre. "Russian" in ALL_SUBGENRES mode becomes the
     * main genre. Any name that is neither a main genre with sub-genres, a country code nor
     * "Russian" is treated as a sub-genre: the mode switches to ALL_SUBGENRES and the main genre
     * is cleared.
     */
    fun setSelectedGenre(genre: String) {
        _selectedGenre.value = genre
        storageManager.saveSelectedGenre(genre)
        genrePaginationCache.clear()
        
        if (genre.equals("All", ignoreCase = true)) {
            _isGroupedByCountry.value = false
            _currentGroupingGenre.value = null
            _selectedMainGenre.value = null
            _selectedSubGenre.value = null
            _groupedStationsByCountry.value = emptyList()
        } else {
            val isMainGenre = genreTree.value.entries.any { 
                it.key.equals(genre, ignoreCase = true) && it.value.isNotEmpty() 
            }
            
            val isCountryGenre = genre.length == 2 && genre.all { it.isLetter() && it.isUpperCase() }
            val isRussian = genre.equals("Russian", ignoreCase = true)
            
            if (isRussian && _subGenreViewMode.value == SubGenreViewMode.ALL_SUBGENRES) {
                _selectedMainGenre.value = "Russian"
                // Не сбрасываем _subGenreViewMode, чтобы остаться в режиме ALL_SUBGENRES
            }
            // При выборе сабжанра
            else if (!isMainGenre && !isCountryGenre && !isRussian && genre != "All") {
                _subGenreViewMode.value = SubGenreViewMode.ALL_SUBGENRES
                _selectedMainGenre.value = null
            }
        }
    }
    
    /**
     * Shows FirebaseStorageManager's station cache when it is non-empty, with no network call;
     * otherwise fetches the top 80 stations and caches a non-empty result. On failure the flat
     * list is emptied.
     */
    fun loadTopStations() {
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null
            val cached = firebaseStorage.getStationsCache()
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
                if (stations.isNotEmpty()) {
                    firebaseStorage.saveStationsCache(stations)
                }
            } catch (e: Exception) {
                _errorMessage.value = "Ошибка загрузки"
                _stations.value = emptyList()
            } finally {
                _isLoading.value = false
            }
        }
    }

    
    /**
     * Moves the station to the front, removing an older copy with the same stationuuid, keeps at
     * most 20 entries and saves them; adding a 21st distinct station pushes out the oldest one.
     */
    fun addToRecentFast(station: RadioStation) {
        val currentList = _recentStations.value.toMutableList()
        
        // Удаляем если уже есть (чтобы переместить наверх)
        currentList.removeAll { it.stationuuid == station.stationuuid }
        
        // Добавляем в начало
        currentList.add(0, station)
        
        // Ограничиваем до 20
        _recentStations.value = currentList.take(20)
        
        // Сохраняем
        storageManager.saveRecentStations(_recentStations.value)
    }
    
    private fun loadRecentStations() {
        val loaded = storageManager.getRecentStations()
        _recentStations.value = loaded
    }
    
    // Очищаем недавние станции
    fun clearRecentStations() {
        _recentStations.value = emptyList()
        storageManager.saveRecentStations(emptyList())
    }

    // Загружает топ станций, если список пуст и загрузка не идёт
    fun loadStations() {
        if (stations.value.isEmpty() && !isLoading.value) {
            loadTopStations()
        }
    }



    /**
     * A blank query, including one of only spaces, shows the top stations; otherwise up to 20
     * Firebase results replace the flat list.
     */
    fun searchStations(query: String) {
        if (query.isBlank()) {
            loadTopStations()
            return
        }

        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null

            try {
                // Поиск станций через firebaseApi
                val radioResults = firebaseApi.searchStations(query, 20)
                _stations.value = radioResults
                _isFromCache.value = false

            } catch (e: Exception) {
                _errorMessage.value = "Ошибка поиска"
            } finally {
                _isLoading.value = false
            }
        }
    }


    /**
     * Only the selection and message change synchronously; the rows are replaced from the genres
     * cache when it has any and otherwise left as they are.
     */
    fun resetToAll() {
        _selectedGenre.value = "All"
        _errorMessage.value = null
        
        val cached = storageManager.getGenresCache()
        if (!cached.isNullOrEmpty()) {
            _stationsByGenre.value = applyGenreOrder(cached)
        }
    }


    // Очистить ошибку
    fun clearError() {
        _errorMessage.value = null
    }

    
    // Обновляем название станции во всех списках (_stations, _stationsByGenre, _recentStations)
    fun updateStationNameInAllLists(uuid: String, newName: String) {
        // Обновляем _stations
        _stations.value = _stations.value.map { station ->
            if (station.stationuuid == uuid) station.copy(name = newName) else station
        }
        
        // Обновляем _stationsByGenre
        _stationsByGenre.value = _stationsByGenre.value.map { genre ->
            genre.copy(
                stations = genre.stations.map { station ->
                    if (station.stationuuid == uuid) station.copy(name = newName) else station
                }
            )
        }
        
        // Обновляем _recentStations
        _recentStations.value = _recentStations.value.map { station ->
            if (station.stationuuid == uuid) station.copy(name = newName) else station
        }
    }

    
    // Обновляем все данные
    fun refreshAllData() {
        // loadTopStations and loadStationsWithSmartFallback each launch their own coroutine, so
        // this one does not wait for them, and its finally can reset _isLoading while they are
        // still running.
        viewModelScope.launch {
            _isLoading.value = true
            
            try {
                // Очищаем кэш в Firebase Storage
                firebaseStorage.clearAllCache()
                
                // Очищаем локальный кэш
                storageManager.clearAllCache()
                
                // Перезагружаем станции
                loadTopStations()
                loadStationsWithSmartFallback()
                
                _errorMessage.value = "Данные обновлены"
                
                delay(2000)
                // The notice is cleared only if no other message replaced it during the 2-second
                // delay.
                if (_errorMessage.value == "Данные обновлены") {
                    _errorMessage.value = null
                }
                
            } catch (e: Exception) {
                _errorMessage.value = "Ошибка обновления"
            } finally {
                _isLoading.value = false
            }
        }
    }
    
    // Очистка старого кэша
    fun clearOldCache() {
        // Runs the StorageManager cleanup inside viewModelScope, so it stops if the ViewModel is
        // cleared.
        viewModelScope.launch {
            storageManager.clearOldCache()
        }
    }

    /**
     * Main entry for choosing a genre. "All" restores the genres cache or reloads the rows; a
     * GROUPED_GENRES name switches to the per-country view; a country code or any other genre
     * shows a flat list, served from genrePaginationCache when that entry has stations and
     * loadMore is false. Offline only cached stations are shown, and under critical memory only
     * the first 10 of them.
     */
    fun filterByGenre(genre: String, language: String, bitrate: Int, loadMore: Boolean = false) {
        if (genre.equals("All", ignoreCase = true)) {
            _isLoadingNewGenre.value = false
            _isGroupedByCountry.value = false
            _selectedMainGenre.value = null
            _selectedSubGenre.value = null
            _selectedGenre.value = "All"
            _stations.value = emptyList()

            viewModelScope.launch {
                _isLoading.value = true
                val savedGenres = storageManager.getGenresCache()
                if (savedGenres != null && savedGenres.isNotEmpty()) {
                    _stationsByGenre.value = savedGenres
                    _isLoading.value = false
                    return@launch
                }
                loadStationsWithSmartFallback()
            }
            return
        }

        // This membership test is case-sensitive, unlike the GROUPED_GENRES checks in
        // loadMoreStationsForGenre and resetGenre.
        if (genre in GROUPED_GENRES) {
            _selectedGenre.value = genre
            _selectedMainGenre.value = null
            loadStationsByGenreGroupedByCountry(genre)
            return
        }

        // Two upper-case letters are treated as a country code
        val isCountryCode = genre.length == 2 && genre.all { it.isLetter() && it.isUpperCase() }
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
        // A cached hit returns without any network call, so passing loadMore true is the way to
        // fetch the next page.
        if (!loadMore && cachedState != null && cachedState.stations.isNotEmpty()) {
            _stations.value = cachedState.stations
            _isLoading.value = false
            _isLoadingNewGenre.value = false
            return
        }

        viewModelScope.launch {
            try {
                // Offline with no cached entry, the flat list stays as it was and no message is
                // set.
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
                // Critical memory without a cached entry falls through to a normal load.
                if (memoryState.isCritical) {
                    cachedState?.let {
                        _stations.value = it.stations.take(10)
                        _isLoadingNewGenre.value = false
                        return@launch
                    }
                }

                if (isCountryCode) {
                    // filterByCountry launches its own coroutine, so _isLoadingNewGenre below is
                    // cleared before the country load finishes.
                    filterByCountry(genre, language, bitrate, loadMore)
                } else {
                    filterByGenreRegular(genre, language, bitrate, loadMore, cacheKey)
                }

                _isLoadingNewGenre.value = false
            } catch (e: Exception) {
                _errorMessage.value = if (useRussianStrings)
                    "Ошибка фильтрации: ${e.message}"
                else
                    String.format(filterErrorWithMessageStr, e.message)
                _isLoading.value = false
                _isLoadingNewGenre.value = false
            }
        }
    }

    /**
     * Builds the per-country rows for one genre. The country order is the saved order for the
     * genre, or else the detected country, then countries sharing its language, then the rest of
     * BASE_COUNTRIES, saved for next time. The first five countries plus any recorded as loaded
     * before are filled from the per-country cache or fetched 20 at a time; the remaining
     * countries get empty rows with hasMore true for loadMoreGroupedCountry to fill later.
     */
    fun loadStationsByGenreGroupedByCountry(genre: String) {
        // Set before the guard, so a call rejected by isGroupedLoading still leaves this flag true
        // until the running load clears it.
        _isLoadingNewGenre.value = true
        if (isGroupedLoading) return
        // Clearing the "grouped_" in-flight flags lets load-more requests start again under the
        // new grouping.
        val keysToRemove = isLoadingMoreForGenre.keys.filter { it.startsWith("grouped_") }
        keysToRemove.forEach { isLoadingMoreForGenre.remove(it) }
        viewModelScope.launch {
            isGroupedLoading = true
            fullGroupStations.clear()
            _isGroupedByCountry.value = true
            _currentGroupingGenre.value = genre
            _isLoading.value = true
            try {
                val uiCountry = CountryDetector.getCountrySync(context)
                val uiLang = CountryDetector.getLanguageByCountry(uiCountry)
                val storageManager = StorageManager(context)

                // distinct keeps the detected country only once even when BASE_COUNTRIES also
                // lists it.
                val countriesToLoad = (listOf(uiCountry) + BASE_COUNTRIES).distinct()

                val savedOrder = storageManager.getCountryOrder(genre)
                val orderedCountries = if (!savedOrder.isNullOrEmpty()) {
                    savedOrder
                } else {
                    // The user's country first, then countries sharing its language, then the rest
                    val countryList = mutableListOf<String>()
                    val firstGroup = mutableListOf<String>()
                    val secondGroup = mutableListOf<String>()
                    val thirdGroup = mutableListOf<String>()

                    for (country in countriesToLoad) {
                        if (country == uiCountry) {
                            firstGroup.add(country)
                        } else {
                            // Countries are compared through CountryDetector.getLanguageByCountry;
                            // the detected country itself already sits in the first group.
                            val countryLang = CountryDetector.getLanguageByCountry(country)
                            if (countryLang == uiLang) {
                                secondGroup.add(country)
                            } else {
                                thirdGroup.add(country)
                            }
                        }
                    }
                    countryList.addAll(firstGroup)
                    countryList.addAll(secondGroup)
                    countryList.addAll(thirdGroup)
                    storageManager.saveCountryOrder(genre, countryList)
                    countryList
                }

                val loadedCountries = storageManager.getLoadedCountries(genre) ?: emptyList()

                val firstFiveCountries = mutableListOf<String>()
                val visitedCountries = mutableListOf<String>()
                val firstFiveFromOrder = orderedCountries.take(5)
                firstFiveCountries.addAll(firstFiveFromOrder)
                visitedCountries.addAll(firstFiveFromOrder)

                // Previously loaded countries are added only if they are still in the order, and
                // never twice.
                for (country in loadedCountries) {
                    if (country !in visitedCountries && country in orderedCountries) {
                        firstFiveCountries.add(country)
                        visitedCountries.add(country)
                    }
                }

                val result = mutableListOf<GenreStations>()
                val countriesToFetch = mutableListOf<String>()
                for (country in firstFiveCountries) {
                    val cachedStations = storageManager.getCountryGenreCache(country, genre)
                    if (cachedStations != null && cachedStations.isNotEmpty()) {
                        val groupStations = GenreStations(
                            genre = country,
                            stations = cachedStations,
                            hasMore = cachedStations.size == 20,
                            currentPage = 1,
                            isLoading = false
                        )
                        result.add(groupStations)
                        fullGroupStations[country] = cachedStations
                    } else {
                        countriesToFetch.add(country)
                    }
                }

                for (country in countriesToFetch) {
                    // An exception and a null result both become an empty list, which produces an
                    // empty row with hasMore false.
                    val stations = try { myServerApi.getStationsByCountryAndGenre(country, genre, 0, 20) } catch (e: Exception) { null } ?: emptyList()
                    if (stations.isEmpty()) {
                        val emptyGroup = GenreStations(
                            genre = country,
                            stations = emptyList(),
                            hasMore = false,
                            currentPage = 1,
                            isLoading = false
                        )
                        result.add(emptyGroup)
                        fullGroupStations[country] = emptyList()
                    } else {
                        val groupStations = GenreStations(
                            genre = country,
                            stations = stations,
                            hasMore = stations.size == 20,
                            currentPage = 1,
                            isLoading = false
                        )
                        result.add(groupStations)
                        fullGroupStations[country] = stations
                    }
                }

                // Countries not loaded yet get empty groups that can be loaded later
                for (country in orderedCountries) {
                    if (country !in visitedCountries) {
                        val emptyGroup = GenreStations(
                            genre = country,
                            stations = emptyList(),
                            hasMore = true,
                            currentPage = 1,
                            isLoading = false
                        )
                        result.add(emptyGroup)
                        fullGroupStations[country] = emptyList()
                    }
                }

                // Orders rows by position in orderedCountries; a country absent from that order
                // sorts after all present ones, and among absent ones rows with stations come
                // first, then larger rows, then the code. Every row built above comes from
                // orderedCountries, so the first rule decides the order here.
                fun compareStations(stations1: GenreStations, stations2: GenreStations): Int {
                    val index1 = orderedCountries.indexOf(stations1.genre)
                    val index2 = orderedCountries.indexOf(stations2.genre)
                    if (index1 != -1 && index2 != -1 && index1 != index2) {
                        return index1.compareTo(index2)
                    }
                    if (index1 == -1 && index2 != -1) {
                        return 1
                    }
                    if (index2 == -1 && index1 != -1) {
                        return -1
                    }

                    val hasStations1 = stations1.stations.isNotEmpty()
                    val hasStations2 = stations2.stations.isNotEmpty()
                    if (hasStations1 != hasStations2) {
                        return if (hasStations1) {
                            -1
                        } else {
                            1
                        }
                    }

                    val size1 = stations1.stations.size
                    val size2 = stations2.stations.size
                    if (size1 != size2) {
                        return size2.compareTo(size1)
                    }

                    return stations1.genre.compareTo(stations2.genre)
                }

                val sortedResult = result.sortedWith { stations1, stations2 ->
                    compareStations(stations1, stations2)
                }

                _groupedStationsByCountry.value = sortedResult
                // The rows are also cached under the "country" key.
                storageManager.saveGenresCache(sortedResult, "country")
                _isLoading.value = false
                _stations.value = emptyList()
                _selectedMainGenre.value = null
                _selectedSubGenre.value = null
            } catch (e: Exception) {
                _errorMessage.value = "Ошибка загрузки: ${e.message}"
                _isLoading.value = false
            } finally {
                isGroupedLoading = false
                _isLoadingNewGenre.value = false
            }
        }
    }

    // Loads the active genres for one country, groups and filters the stations,
    // then publishes and caches the result.
    fun filterByCountry(countryCode: String, language: String, bitrate: Int, loadMore: Boolean = false) {
        viewModelScope.launch {
            _isLoading.value = true
            _selectedGenre.value = countryCode

            try {
                // Entries made of two uppercase letters are country codes, not genres
                val genres = _activeGenres.value.filterNot { genre ->
                    genre.length == 2 && genre.all { it.isLetter() && it.isUpperCase() }
                }

                val allStations = mutableListOf<RadioStation>()
                // seenIds keeps a station returned for two genres only once in allStations; the
                // tag grouping below can still place it in several rows.
                val seenIds = mutableSetOf<String>()
                for (genre in genres) {
                    try {
                        val result = myServerApi.getStationsByCountryAndGenre(countryCode, genre, 0, 20)
                            ?: emptyList()
                        for (station in result) {
                            if (!seenIds.contains(station.stationuuid)) {
                                seenIds.add(station.stationuuid)
                                allStations.add(station)
                            }
                        }
                    } catch (e: Exception) {
                        // A failing genre is skipped
                    }
                }

                val grouped = mutableListOf<GenreStations>()
                for (genre in genres) {
                    // Rows are rebuilt from tag text: a station joins a genre's row when its tags
                    // contain the genre name ignoring case, so "rock" also matches "punk rock".
                    val matching = allStations.filter { it.tags?.contains(genre, ignoreCase = true) == true }
                    if (matching.isNotEmpty()) {
                        grouped.add(GenreStations(genre, matching, matching.size >= 20, 1, false))
                    }
                }

                val filtered = grouped.map { group ->
                    var stations = group.stations
                    // The language is matched against the language, country or tags text of each
                    // station; "all" turns the check off.
                    if (language != "all") {
                        stations = stations.filter { station ->
                            station.language?.contains(language, ignoreCase = true) == true ||
                                station.country?.contains(language, ignoreCase = true) == true ||
                                station.tags?.contains(language, ignoreCase = true) == true
                        }
                    }
                    if (bitrate > 0) {
                        // A missing bitrate counts as 0, so it fails any positive minimum.
                        stations = stations.filter { (it.bitrate ?: 0) >= bitrate }
                    }
                    group.copy(stations = stations)
                }.filter { it.stations.isNotEmpty() }

                val ordered = applyGenreOrder(filtered)
                _stationsByGenre.value = ordered
                storageManager.saveGenresCache(ordered, "country")
            } catch (e: Exception) {
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Fills or extends genrePaginationCache for one genre. Without loadMore any existing entry is
     * discarded and the first page is fetched from the server with filters, falling back to
     * FirebaseRadioApi by tag (up to 100) and then FirebaseStorageManager (up to 60), both
     * filtered locally. With loadMore and an entry that still has more and is not loading, the
     * next 20 come from the server or FirebaseRadioApi and are merged without duplicates.
     */
    private suspend fun filterByGenreRegular(genre: String, language: String, bitrate: Int, loadMore: Boolean, cacheKey: String) {
        val myServerGenre = genre.lowercase().replace(" ", "-")
        _selectedGenre.value = genre

        // Use cached state
        var cachedState = genrePaginationCache[cacheKey]

        // Reset cache if this is the first load and cache exists
        if (cachedState != null && !loadMore) {
            // Clear the cache to start fresh
            genrePaginationCache.remove(cacheKey)
            cachedState = null
        }

        if (cachedState == null) {
            // First load for this genre
            _isLoading.value = true
            _errorMessage.value = null

            // 1. Пытаемся загрузить с сервера с учетом фильтров
            var stations = loadStationsWithFilters(myServerGenre, 0, 20, bitrate, language)

            // 2. Если сервер не дал результатов — используем Firebase с фильтрами
            if (stations.isEmpty()) {
                // Сначала пытаемся использовать FirebaseRadioApi
                val firebaseStations = firebaseApi.getStationsByTag(genre, 100, 0)
                stations = applyFiltersToStations(firebaseStations, language, bitrate)

                // Если всё ещё нет результатов - пытаемся FirebaseStorageManager
                if (stations.isEmpty()) {
                    val firebaseStorageStations = firebaseStorage.getStationsByGenreFromFirebase(genre, 60, 0)
                    if (firebaseStorageStations != null) {
                        stations = applyFiltersToStations(firebaseStorageStations, language, bitrate)
                    }
                }
            }

            // hasMore is true for any first page of 20 or more stations, including the larger
            // fallback results.
            val hasMore = stations.size >= 20
            cachedState = GenrePaginationState(
                currentPage = 1,
                totalStations = stations.size,
                hasMore = hasMore,
                isLoading = false,
                stations = stations
            )
            genrePaginationCache[cacheKey] = cachedState
            _stations.value = stations
            _isLoading.value = false
        } else if (loadMore && cachedState.hasMore && !cachedState.isLoading) {
            // Load more for this genre
            _isLoading.value = true
            // With currentPage 2, nextPage is 3 and the request starts at offset 40.
            val nextPage = cachedState.currentPage + 1
            // Page 1 starts at offset 0, so the next page starts after the pages already loaded
            val pagedOffset = cachedState.currentPage * 20

            // 1. Пытаемся загрузить с сервера с учетом фильтров
            var nextStations = loadStationsWithFilters(myServerGenre, pagedOffset, 20, bitrate, language)

            // 2. Если сервер не дал результатов — используем FirebaseRadioApi с фильтрами
            if (nextStations.isEmpty()) {
                val firebaseStationsForPaging = firebaseApi.getStationsByTag(genre, 20, pagedOffset)
                nextStations = applyFiltersToStations(firebaseStationsForPaging, language, bitrate)
            }

            // ✅ Дедупликация
            val existingUuids = mutableSetOf<String>()
            val deduplicatedStations = (cachedState.stations + nextStations).filter { station ->
                val uuid = station.stationuuid
                if (uuid !in existingUuids) {
                    existingUuids.add(uuid)
                    true
                } else {
                    false
                }
            }

            // hasMore follows the size of the fetched page before duplicates are removed.
            val hasMore = nextStations.size >= 20
            cachedState = cachedState.copy(
                currentPage = nextPage,
                totalStations = deduplicatedStations.size,
                hasMore = hasMore,
                isLoading = false,
                stations = deduplicatedStations
            )
            genrePaginationCache[cacheKey] = cachedState
            _stations.value = deduplicatedStations
            _isLoading.value = false
        } else if (!cachedState.hasMore) {
            // Already at the end
            _isLoading.value = false
        }

        // Checked after every branch, including the end-of-list one, so any empty flat list sets
        // the not-found message.
        if (_stations.value.isEmpty()) {
            _errorMessage.value = if (useRussianStrings) "Станции не найдены для жанра $genre" else String.format(noStationsForGenreStr, genre)
        }
    }

    // ========== Вспомогательные методы для Fallback ==========
    
    /**
     * Generic fallback helper - trying primary source first, falling back to secondary if needed
     */
    private suspend fun <T> loadStationsWithFallback(
        primaryLoad: suspend () -> List<T>?,
        fallbackLoad: suspend () -> List<T>,
        timeoutMs: Long = 5000
    ): List<T> {
        // Returns the primary result unless it times out, returns null or throws, in which case
        // the fallback's list is returned. An empty primary list counts as success, which is why
        // loadGenreStations turns empty into null. An exception thrown by fallbackLoad reaches the
        // caller.
        return try {
            withTimeoutOrNull(timeoutMs) {
                primaryLoad()
            } ?: fallbackLoad()
        } catch (e: Exception) {
            fallbackLoad()
        }
    }

    /**
     * Loads stations from MyServer with filters (language and bitrate)
     */
    private suspend fun loadStationsWithFilters(
        genre: String,
        offset: Int,
        limit: Int,
        bitrate: Int,
        language: String
    ): List<RadioStation> {
        // Any exception becomes an empty list, which the callers treat as no results and use to
        // move on to their fallbacks.
        return try {
            myServerApi.getStationsByGenre(
                genre,
                offset,
                limit,
                bitrate,
                language
            )
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Applies language and bitrate filters to a list of stations
     */
    private fun applyFiltersToStations(
        stations: List<RadioStation>,
        language: String,
        bitrate: Int
    ): List<RadioStation> {
        // Keeps stations at or above a positive bitrate and, when the language is non-empty, whose
        // language text contains it ignoring case; among duplicates by stationuuid the first
        // occurrence is kept.
        return stations
            .asSequence()
            .filter { station -> if (bitrate > 0) (station.bitrate ?: 0) >= bitrate else true }
            .filter { station -> language.isEmpty() || station.language?.contains(language, ignoreCase = true) == true }
            .distinctBy { it.stationuuid }
            .toList()
    }

    /**
     * Under low memory keeps the first five entries in iteration order and removes the rest;
     * mutableMapOf creates a LinkedHashMap, so these are the five inserted earliest. The entries
     * are copied to a list first so removing keys does not disturb the iteration.
     */
    fun cleanOldPaginationCache() {
        val state = MemoryMonitor.memoryState.value
        if (state.isLowMemory) {
            val entries = genrePaginationCache.entries.toList()
            if (entries.size > 5) {
                entries.drop(5).forEach { (key, _) ->
                    genrePaginationCache.remove(key)
                }
            }
        }
    }

    /**
     * Builds the same key as getCacheKey, so callers have to pass the language and bitrate the
     * entry was stored under, "all" and 0 by default.
     */
    fun getCurrentPaginationState(
        genre: String,
        language: String = "all",
        bitrate: Int = 0
    ): GenrePaginationState? {
        val isCountry = genre.length == 2 && genre.all { it.isLetter() && it.isUpperCase() }
        val cacheKey = if (isCountry) {
            "country_${genre}_${language}_${bitrate}"
        } else {
            "genre_${genre}_${language}_${bitrate}"
        }
        return genrePaginationCache[cacheKey]
    }

    /**
     * Keyed variant of the merge: distinctBy keeps the first occurrence, so an existing station
     * wins over a newer copy with the same stationuuid.
     */
    private fun updatePaginationState(
        cacheKey: String,
        newStations: List<RadioStation>,
        hasMore: Boolean,
        currentPage: Int
    ) {
        val currentState = genrePaginationCache[cacheKey]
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

        _stations.value = updatedStations
    }

    fun clearGenrePaginationCache() {
        genrePaginationCache.clear()
    }

    /**
     * Without an entry for the current genre and filters it starts a first load; an exhausted
     * entry only clears the busy flag, a loading one is left alone, and otherwise the next page is
     * requested.
     */
    fun loadMoreStationsForCurrentGenre() {
        val genre = _selectedGenre.value
        val language = _selectedLanguage.value
        val bitrate = _selectedBitrate.value

        val cacheKey = getCacheKey(genre, language, bitrate)
        val currentState = genrePaginationCache[cacheKey]

        if (currentState == null) {
            filterByGenre(genre, language, bitrate, loadMore = false)
            return
        }

        if (!currentState.hasMore) {
            _isLoading.value = false
            return
        }

        if (currentState.isLoading) {
            return
        }

        filterByGenre(genre, language, bitrate, loadMore = true)
    }

    /**
     * Publishes the genre list: "All", then the detected country unless it is "US", then every
     * active genre not yet listed. A detected country that is also active appears once, right
     * after "All".
     */
    private fun updateGenresList() {
        val country = CountryDetector.getCountrySync(context)
        val activeGenres = _activeGenres.value

        val genresList = mutableListOf<String>()
        genresList.add("All")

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

    /**
     * Falls back to defaultGenreList when nothing is saved and prepends the detected country if it
     * is missing, "US" included, then saves the result so the next start already has the country.
     */
    private fun loadActiveGenres() {
        var activeGenres: List<String> = storageManager.getActiveGenres()
        val country = CountryDetector.getCountrySync(context)

        if (activeGenres.isEmpty()) {
            activeGenres = defaultGenreList
        }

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

    /**
     * Keeps only non-blank, distinct names that are in the full genre list or are two-letter
     * upper-case codes, dropping "All"; with ["Jazz", "Jazz", "All", "DE"] and "Jazz" in the full
     * list the result is ["Jazz", "DE"]. Visible rows are cut down to these genres and reordered
     * to match, then every active genre is reloaded in the background.
     */
    fun setActiveGenres(genres: List<String>) {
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
            val filteredGenres = currentGenres.filter { cleanGenres.contains(it.genre) }
            // Active genres without a row yet are skipped here and appear once the background load
            // publishes.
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

    /**
     * Fetches 20 stations for the detected country, selects it, shows them as the flat list and
     * puts a single country row at the top of the rows, replacing any earlier country-code rows;
     * an empty result changes nothing.
     */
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

    /**
     * Rows named in the saved order, or in defaultGenreList when that is empty, come first in that
     * order by exact name; the others follow in their incoming order. Among named rows only the
     * last with a given name is kept, while unnamed duplicates all stay. Each ordering also
     * refreshes the genre list through updateGenresList.
     */
    private fun applyGenreOrder(genres: List<GenreStations>): List<GenreStations> {
        val currentGenreOrder = if (genreOrder.isNotEmpty()) genreOrder else defaultGenreList

        if (currentGenreOrder.isNotEmpty() && genres.isNotEmpty()) {
            val orderedGenres = mutableListOf<GenreStations>()
            val genreMap = genres.associateBy { it.genre }

            currentGenreOrder.forEach { genre ->
                genreMap[genre]?.let { orderedGenres.add(it) }
            }

            val defaultGenres = genres.filter { genre ->
                genre.genre !in currentGenreOrder.toSet()
            }

            val result = orderedGenres + defaultGenres
            updateGenresList()
            return result
        }
        return genres
    }

    /**
     * Cleans the list the same way setActiveGenres does, but the result becomes both the genre
     * order and the active genres; existing rows are re-sorted by the new order without being
     * filtered or reloaded.
     */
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

    // Станции жанра: свой сервер, затем radio-browser по тегу, затем Firebase Storage
    private suspend fun loadGenreStations(genreKey: String): List<RadioStation>? =
        loadStationsWithFallback(
            { loadGenreStationsByUrl(genreKey).ifEmpty { null } },
            { runCatching { loadGenreStationsByTag(genreKey) }.getOrDefault(emptyList()).ifEmpty { loadGenreStationsFromFirebase(genreKey) } }
        )

    /**
     * Does nothing when the row, the index or the player is missing; otherwise the row becomes the
     * navigation playlist before the station starts.
     */
    fun playStationFromGenre(genre: String, index: Int) {
        val station = _stationsByGenre.value.find { it.genre == genre }?.stations?.getOrNull(index) ?: return
        val radioPlayerManager = RadioPlayerManagerHolder.getInstance() ?: return
        updateNavigationPlaylistForGenre(genre, radioPlayerManager)
        radioPlayerManager.playStation(station)
    }

    fun selectSubGenre(mainGenre: String, subGenre: String) = loadSubGenreStations(mainGenre, subGenre)

    fun loadGenrePage(genre: String, page: Int) = loadMoreStationsForGenre(genre, page)

    fun hasMoreStations(genre: String, language: String, bitrate: Int): Boolean =
        getCurrentPaginationState(genre, language, bitrate)?.hasMore == true

    /**
     * Each call asks for the next page; hasMore is not checked here, unlike
     * loadMoreStationsForCurrentGenre.
     */
    fun loadMoreStations(genre: String, language: String, bitrate: Int) = filterByGenre(genre, language, bitrate, loadMore = true)

    fun loadNextPage(genre: String) = loadMoreStations(genre, _selectedLanguage.value, _selectedBitrate.value)

    fun onFooterClick(genre: String) = loadNextPage(genre)

    // Отмеченная станция поднимается в начало недавних
    fun addToRecentFavorites(stationId: String) {
        // Looks the id up in recent, flat and row lists in that order and moves the first match to
        // the front of the recent stations; an unknown id changes nothing.
        val station = (_recentStations.value + _stations.value + _stationsByGenre.value.flatMap { it.stations })
            .find { it.stationuuid == stationId } ?: return
        addToRecentFast(station)
    }

    fun refreshFavorites() = loadRecentStations()

    companion object {
        // Page size for sub-genre loads; page 1 starts at offset 0.
        private const val SUBGENRE_PAGE_SIZE = 20

        internal fun stationUuid(station: RadioStation) = station.stationuuid

        // A genre made of two upper-case letters is a country code.
        internal fun isCountryGenre(genreStations: GenreStations): Boolean =
            genreStations.genre.length == 2 && genreStations.genre.all { it.isLetter() && it.isUpperCase() }

        // True for the exact, case-sensitive query "all", or when the language, country or tags
        // text contains the query ignoring case; null fields never match.
        private fun matchesGenreFilter(query: String, station: RadioStation): Boolean {
            return when {
                query == "all" -> true
                station.language?.contains(query, ignoreCase = true) == true -> true
                station.country?.contains(query, ignoreCase = true) == true -> true
                station.tags?.contains(query, ignoreCase = true) == true -> true
                else -> false
            }
        }
    }
    /**
     * Accumulated stations of one genre under one language and bitrate; currentPage counts from 1,
     * and every write in this class sets totalStations to stations.size.
     */
    data class GenrePaginationState(
        val currentPage: Int = 1,
        val totalStations: Int = 0,
        val hasMore: Boolean = false,
        val isLoading: Boolean = false,
        val stations: List<RadioStation> = emptyList()
    )

    /**
     * Restores defaultGenreList as both the order and the active genres; rows for other genres,
     * country rows included, are dropped and the rest put into default order, without any reload.
     */
    fun resetGenreOrder() {
        val defaultActiveGenres = defaultGenreList.distinct()
        _activeGenres.value = defaultActiveGenres
        storageManager.saveActiveGenres(defaultActiveGenres)
        genreOrder = defaultActiveGenres
        storageManager.saveGenreOrder(genreOrder)
        updateGenresList()
        val currentList = _stationsByGenre.value
        if (currentList.isNotEmpty()) {
            val cleanedList = currentList.filter { defaultActiveGenres.contains(it.genre) }
            val sortedList = defaultActiveGenres.mapNotNull { g -> cleanedList.find { it.genre == g } }
            _stationsByGenre.value = sortedList
            storageManager.saveGenresCache(sortedList)
        }
    }

    /**
     * Fetches the first page of one genre or country again. In grouped mode a country row is
     * emptied, shown as loading and refilled from the country-and-genre endpoint; otherwise the
     * matching genre row is refilled and the "all" cache updated. On failure both kinds of row
     * leave the loading state with their stations already emptied.
     */
    fun resetGenre(genre: String) {
        viewModelScope.launch {
            try {
                // Сбрасываем пагинацию и загружаем из сети
                val cacheKey = getCacheKey(genre, _selectedLanguage.value, _selectedBitrate.value)
                genrePaginationCache.remove(cacheKey)
                storageManager.clearGenreCache(genre)

                val isCountry = genre.length == 2 && genre.all { it.isLetter() && it.isUpperCase() }
                val isGroupedListMode = _currentGroupingGenre.value != null && GROUPED_GENRES.any { it.equals(_currentGroupingGenre.value, ignoreCase = true) }
                if (isCountry && isGroupedListMode) {
                    val localList = _groupedStationsByCountry.value.toMutableList()
                    val localIdx = localList.indexOfFirst { it.genre == genre }
                    if (localIdx != -1) {
                        // currentPage 0 with isLoading true marks the row as reloading until the
                        // fetch below returns.
                        localList[localIdx] = localList[localIdx].copy(stations = emptyList(), hasMore = true, currentPage = 0, isLoading = true)
                        _groupedStationsByCountry.value = localList
                        
                        // "Pop" is used only if the grouping genre became null after the check
                        // above.
                        val currentGrouping = _currentGroupingGenre.value ?: "Pop"
                        val stationsList = myServerApi.getStationsByCountryAndGenre(genre, currentGrouping, 0, 20)
                        val sortedStations = sortStations(stationsList ?: emptyList())
                        val hasMore = sortedStations.size >= 20
                        
                        val updatedList = _groupedStationsByCountry.value.toMutableList()
                        updatedList[localIdx] = updatedList[localIdx].copy(stations = sortedStations, hasMore = hasMore, currentPage = 1, isLoading = false)
                        _groupedStationsByCountry.value = updatedList
                        storageManager.saveCountryGenreCache(genre, currentGrouping, sortedStations)
                        return@launch
                    }
                }

                val currentStations = _stationsByGenre.value
                val targetIndex = currentStations.indexOfFirst { it.genre == genre }
                if (targetIndex == -1) return@launch
                
                val updatedList = currentStations.toMutableList()
                updatedList[targetIndex] = updatedList[targetIndex].copy(stations = emptyList(), hasMore = true, currentPage = 0, isLoading = true)
                _stationsByGenre.value = updatedList
                
                // Загружаем из сети
                val stationsList = if (isCountry) {
                    myServerApi.getStationsByCountry(genre, 0, 20)
                } else {
                    myServerApi.getStationsByGenre(genre.lowercase(), 0, 20)
                }
                
                val sortedStations = sortStations(stationsList)
                val hasMore = sortedStations.size >= 20
                
                // The index found before the fetch is reused, so the row order has to stay the
                // same while the request runs.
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
