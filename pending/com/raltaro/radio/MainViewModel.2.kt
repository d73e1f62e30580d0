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

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private var isGroupedLoading = false

    // Флаг для выбора русских строк
    private var useRussianStrings = false

    private val storageManager = StorageManager(application.applicationContext)
    /**
     * Must stay above the string and API properties, because initializers run in declaration order
     * and those below read this context.
     */
    private val context = application.applicationContext
    
    /**
     * Read when the country loaders build their labels, not when it is set.
     */
    fun setUseRussianStrings(use: Boolean) {
        useRussianStrings = use
    }
    
    // Строки из ресурсов
    private val noStationsFoundStr: String = context.getString(R.string.no_stations_found)
    private val filterErrorStr: String = context.getString(R.string.filter_error)
    private val noInternetCachedStr: String = context.getString(R.string.no_internet_cached)
    private val filterErrorWithMessageStr: String = context.getString(R.string.filter_error_with_message)
    private val noStationsForGenreStr: String = context.getString(R.string.no_stations_for_genre)
    
    private val myServerApi = MyServerApi(context)
    private val firebaseApi = FirebaseRadioApi(context)
    private val firebaseStorage = FirebaseStorageManager(context)
    private val gson = Gson()
    
    private val _stations = MutableStateFlow<List<RadioStation>>(emptyList())
    val stations: StateFlow<List<RadioStation>> = _stations.asStateFlow()
    
    private val _stationsByGenre = MutableStateFlow<List<GenreStations>>(emptyList())
    val stationsByGenre: StateFlow<List<GenreStations>> = _stationsByGenre.asStateFlow()
    
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * Must match the "All" checked in init, or a restored selection would not be told apart from
     * the default.
     */
    private val _selectedGenre = MutableStateFlow("All")
    val selectedGenre: StateFlow<String> = _selectedGenre.asStateFlow()
    
    private val _genres = MutableStateFlow<List<String>>(emptyList())
    val genres: StateFlow<List<String>> = _genres.asStateFlow()
    
    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()
    
    // Недавние станции (последние выбранные пользователем)
    private val _recentStations = MutableStateFlow<List<RadioStation>>(emptyList())
    val recentStations: StateFlow<List<RadioStation>> = _recentStations.asStateFlow()
    
    // Статус сети
    private val _isNetworkAvailable = MutableStateFlow(true)
    val isNetworkAvailable: StateFlow<Boolean> = _isNetworkAvailable.asStateFlow()
    
    // Статус загрузки из кэша
    private val _isFromCache = MutableStateFlow(false)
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
    val activeGenres: StateFlow<List<String>> = _activeGenres.asStateFlow()
    
    // Все доступные жанры
    private val _allAvailableGenres = MutableStateFlow<List<String>>(defaultGenreList)
    val allAvailableGenres: StateFlow<List<String>> = _allAvailableGenres.asStateFlow()
    
    // Язык
    private val _selectedLanguage = MutableStateFlow("all")
    val selectedLanguage: StateFlow<String> = _selectedLanguage.asStateFlow()

    private val _selectedBitrate = MutableStateFlow(0)
    val selectedBitrate: StateFlow<Int> = _selectedBitrate.asStateFlow()
    
    // Флаг загрузки данных
    private val _isDataLoaded = MutableStateFlow(false)
    val isDataLoaded: StateFlow<Boolean> = _isDataLoaded.asStateFlow()
    
    // Кэш загруженных данных для каждого жанра
    val genrePaginationCache = mutableMapOf<String, GenrePaginationState>()
    
    // Полные списки станций для каждого жанра
    private val fullGroupStations = mutableMapOf<String, List<RadioStation>>() // genre -> полный список станций
    
    // Флаг группировки по странам
    private val _isGroupedByCountry = MutableStateFlow(false)
    val isGroupedByCountry: StateFlow<Boolean> = _isGroupedByCountry.asStateFlow()
    
    // Иерархические жанры
    private val _genreTree = MutableStateFlow<Map<String, List<String>>>(emptyMap())
    val genreTree: StateFlow<Map<String, List<String>>> = _genreTree.asStateFlow()
    
    private val _mainGenres = MutableStateFlow<List<String>>(emptyList())
    val mainGenres: StateFlow<List<String>> = _mainGenres.asStateFlow()
    
    private val _selectedMainGenre = MutableStateFlow<String?>(null)
    val selectedMainGenre: StateFlow<String?> = _selectedMainGenre.asStateFlow()
    
    private val _selectedSubGenre = MutableStateFlow<String?>(null)
    val selectedSubGenre: StateFlow<String?> = _selectedSubGenre.asStateFlow()
    
    // Сохранённые поджанры
    private val _savedSubGenres = MutableStateFlow<List<GenreStations>>(emptyList())
    val savedSubGenres: StateFlow<List<GenreStations>> = _savedSubGenres.asStateFlow()
    
    // Жанр, для которого сгруппированы станции
    private val _currentGroupingGenre = MutableStateFlow<String?>(null)
    val currentGroupingGenre: StateFlow<String?> = _currentGroupingGenre.asStateFlow()
    
    // Станции, сгруппированные по странам
    private val _groupedStationsByCountry = MutableStateFlow<List<GenreStations>>(emptyList())
    val groupedStationsByCountry: StateFlow<List<GenreStations>> = _groupedStationsByCountry.asStateFlow()
    
    // Флаг загрузки нового жанра
    private val _isLoadingNewGenre = MutableStateFlow(false)
    val isLoadingNewGenre: StateFlow<Boolean> = _isLoadingNewGenre.asStateFlow()

    /**
     * Runs after the properties above it but before those declared below it, so nothing called
     * from here may touch the sub-genre view mode, favourite or all-sub-genre flows.
     */
    init {
        // Восстанавливаем сохранённый жанр или используем "All" по умолчанию
        val savedGenre = storageManager.getSelectedGenre()
        // A stored "All" or a blank value keeps the default "All" selection, so only a real genre
        // name overrides it.
        if (savedGenre != "All" && savedGenre.isNotBlank()) {
            _selectedGenre.value = savedGenre
        }
        
        // Загружаем активные жанры
        loadActiveGenres()
        
        loadGenreOrder()
        loadRecentStations()
        loadStationsWithSmartFallback()
    }
    
    // Режим отображения поджанров
    enum class SubGenreViewMode {
        LIST,
        ALL_SUBGENRES,
        FAVORITES
    }
    
    /**
     * Starts on the full sub-genre view rather than favourites or the list.
     */
    private val _subGenreViewMode = MutableStateFlow(SubGenreViewMode.ALL_SUBGENRES)
    val subGenreViewMode: StateFlow<SubGenreViewMode> = _subGenreViewMode.asStateFlow()
    
    // Избранные поджанры
    private val _favoriteSubGenres = MutableStateFlow<List<String>>(emptyList())
    val favoriteSubGenres: StateFlow<List<String>> = _favoriteSubGenres.asStateFlow()
    
    // Все доступные поджанры
    private val _allSubGenres = MutableStateFlow<List<String>>(emptyList())
    val allSubGenres: StateFlow<List<String>> = _allSubGenres.asStateFlow()

    fun loadGenresTree() {
        viewModelScope.launch {
            try {
                val tree = myServerApi.getGenresTree()
                // The tree and the main-genre list are set together, so the main genres always
                // match the tree's keys in the map's iteration order. A failed request leaves both
                // unchanged.
                _genreTree.value = tree
                _mainGenres.value = tree.keys.toList()
            } catch (e: Exception) {
                // Ошибка загрузки дерева жанров игнорируется
            }
        }
    }

    fun loadCountrySubGenres(countryCode: String) {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                val summary = myServerApi.getCountryGenres(countryCode)
                
                val subGenres = summary["sub_genres"] as? List<*>
                // The label is built when this runs, so calling setUseRussianStrings later does
                // not rename it. For code "de" it is "DE Все" with the flag set, or "🌟 All"
                // without it.
                val prefix = if (useRussianStrings) countryCode.uppercase() else "🌟"
                // The label entry always comes first. A missing or non-list "sub_genres" value
                // leaves that entry alone, and other entries are turned into strings with
                // toString.
                _genres.value = listOf("$prefix ${if (useRussianStrings) "Все" else "All"}") + (subGenres?.map { it.toString() } ?: emptyList())
            } catch (e: Exception) {
                _errorMessage.value = "Ошибка при загрузке жанров страны"
            } finally {
                // Reset in finally, so a thrown error cannot leave the loading flag stuck on.
                _isLoading.value = false
            }
        }
    }

    fun loadAllStationsForCountry(countryCode: String) {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                val result = myServerApi.getCountryStations(countryCode)
                // A failed result changes nothing but the loading flag.
                result.onSuccess { groups ->
                    _stationsByGenre.value = groups
                    val total = groups.sumOf { it.stations.size }
                    // The label carries the station count summed over all groups. For "de" with
                    // groups of 30 and 12 stations it is "DE 42", or "All 42" without the Russian
                    // flag.
                    val displayMsg = if (useRussianStrings) "${countryCode.uppercase()} $total" else "All $total"
                    // Available genres, active genres and the selected genre are all replaced by
                    // this one label.
                    _allAvailableGenres.value = listOf(displayMsg)
                    _activeGenres.value = listOf(displayMsg)
                    _selectedGenre.value = displayMsg
                }
            } catch (e: Exception) {
                // Ignore
            } finally {
                _isLoading.value = false
            }
        }
    }
}
