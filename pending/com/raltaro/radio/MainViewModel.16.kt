package com.raltaro.radio

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.raltaro.radio.data.RadioStation
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class MainViewModel(application: Application) : AndroidViewModel(application) {

    // ========== Приватные поля состояния ==========
    private lateinit var myServerApi: MyServerApi
    private lateinit var firebaseApi: FirebaseRadioApi
    private lateinit var firebaseStorage: FirebaseStorageManager
    // Основной список станций — приватный MutableStateFlow, доступ через публичные методы
    private lateinit var _stations: MutableStateFlow<List<RadioStation>>

    // Состояние загрузки
    private lateinit var _isLoading: MutableStateFlow<Boolean>

    // Текущий выбранный жанр
    private lateinit var _selectedGenre: MutableStateFlow<String?>

    // Сообщение об ошибке
    private lateinit var _errorMessage: MutableStateFlow<String?>

    // Состояние пагинации по ключу кэша
    private lateinit var genrePaginationCache: MutableMap<String, GenrePaginationState>

    private lateinit var isLoading: StateFlow<Boolean>

    private var useRussianStrings = false

    private lateinit var noStationsForGenreStr: String

    private suspend fun filterByGenreRegular(genre: String, language: String, bitrate: Int, loadMore: Boolean, cacheKey: String) {
        // The server gets a lowercase, hyphenated genre ("Hip Hop" becomes "hip-hop"). The
        // Firebase sources get the genre exactly as passed in.
        val myServerGenre = genre.lowercase().replace(" ", "-")
        _selectedGenre.value = genre

        // Use cached state
        var cachedState = genrePaginationCache[cacheKey]

        // Reset cache if this is the first load and cache exists
        if (cachedState != null && !loadMore) {
            // Clear the cache to start fresh
            genrePaginationCache.remove(cacheKey)
            // A load that is not a load-more always drops the cached pages and refetches from
            // offset 0. A load-more with no cached state also falls into the first-load branch.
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
                // Firebase is asked for 100 stations and filtered locally. hasMore can therefore
                // be true even though the server returned nothing.
                stations = applyFiltersToStations(firebaseStations, language, bitrate)

                // Если всё ещё нет результатов - пытаемся FirebaseStorageManager
                if (stations.isEmpty()) {
                    // This source may return null. In that case stations stays empty.
                    val firebaseStorageStations = firebaseStorage.getStationsByGenreFromFirebase(genre, 60, 0)
                    if (firebaseStorageStations != null) {
                        stations = applyFiltersToStations(firebaseStorageStations, language, bitrate)
                    }
                }
            }

            // A first page shorter than 20 is taken to be the end of the list.
            val hasMore = stations.size >= 20
            cachedState = GenrePaginationState(
                currentPage = 1,
                totalLoaded = stations.size,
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
            // With currentPage 1, nextPage is 2 and the offset is 20. With currentPage 2, the
            // offset is 40.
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
            // Cached stations come first, so the earlier copy of a repeated stationuuid is kept
            // and the existing order is preserved.
            val deduplicatedStations = (cachedState.stations + nextStations).filter { station ->
                val uuid = station.stationuuid
                if (uuid !in existingUuids) {
                    existingUuids.add(uuid)
                    true
                } else {
                    false
                }
            }

            // This uses the raw batch size, not the count after deduplication. A full batch of
            // duplicates still reports more pages.
            val hasMore = nextStations.size >= 20
            cachedState = cachedState.copy(
                currentPage = nextPage,
                totalLoaded = deduplicatedStations.size,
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

        if (_stations.value.isEmpty()) {
            // This is checked on every path, including when nothing was fetched because the list
            // had already ended.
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
        return try {
            // A timeout or a null result from primaryLoad both go to fallbackLoad. An exception
            // thrown by fallbackLoad itself propagates to the caller.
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
        // Any failure becomes an empty list, which makes the caller try Firebase.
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
        return stations
            .asSequence()
            .filter { station -> if (bitrate > 0) (station.bitrate ?: 0) >= bitrate else true }
            .filter { station -> language.isEmpty() || station.language?.contains(language, ignoreCase = true) == true }
            .distinctBy { it.stationuuid }
            .toList()
    }
}
