package com.raltaro.radio

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withTimeoutOrNull
import java.util.Locale

class MainViewModel(application: android.app.Application) :
    androidx.lifecycle.AndroidViewModel(application) {

    private val storageManager = StorageManager(application)
    private val firebaseApi = FirebaseRadioApi()
    private val firebaseStorage = FirebaseStorageManager(application)

    private val _stationsByGenre = MutableStateFlow<List<GenreStations>>(emptyList())

    private val _isLoading = MutableStateFlow(false)

    private val _isDataLoaded = MutableStateFlow(false)

    /**
     * Loads the requested genres in up to three passes: 5 s per genre, then 3 s for the ones still
     * missing, then 5 s again, marking any that still fail as empty. Each pass publishes and
     * caches what it has, and the first pass that completes the set returns early.
     */
    private fun loadStationsInBackground(targetGenres: List<String>) {
        viewModelScope.launch {
            val memoryState = MemoryMonitor.memoryState.value
            // Under critical memory both caches are cleared before loading, so this load does not
            // reuse cached pages.
            if (memoryState.isCritical) {
                clearGenrePaginationCache()
                firebaseStorage.clearAllCache()
            }

            // An entry of exactly two uppercase letters, such as "DE", is treated as a country
            // code. Only the first such entry becomes the country row.
            val countryCode = targetGenres.firstOrNull { it.length == 2 && it.all { char -> char.isLetter() && char.isUpperCase() } }
            // Every two-letter uppercase entry is dropped from the genre list, including any after
            // the first.
            val genresToLoad = targetGenres.filter { !(it.length == 2 && it.all { char -> char.isLetter() && char.isUpperCase() }) }

            val allStations = mutableListOf<GenreStations>()

            // Станции страны (двухбуквенный код в списке жанров)
            if (countryCode != null && countryCode != "US") {
                try {
                    // withTimeoutOrNull returns null on timeout. A timeout and an empty result
                    // both fall through to the direct country query below.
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
                    // Each genre has its own try, so one failure or timeout does not stop the
                    // remaining genres.
                    try {
                        // Locale.ROOT keeps the case mapping independent of the device language.
                        // For example, "Hip Hop" becomes "hip-hop". The row keeps the original
                        // name so the completeness checks below can match it.
                        val genreKey = genre.lowercase(Locale.ROOT).replace(" ", "-")
                        val stations = withTimeoutOrNull(5000L) {
                            loadGenreStations(genreKey)
                        }
                        if (stations != null && stations.isNotEmpty()) {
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

                // The set is complete when every requested genre has a non-empty row and, if a
                // country code was given, a two-letter country row also exists.
                val allGenresLoaded = genresToLoad.all { genre -> allStations.any { it.genre == genre && it.stations.isNotEmpty() } }
                val hasCountryStations = allStations.any { station -> station.genre.length == 2 && station.genre.all { char -> char.isLetter() && char.isUpperCase() } }
                if (allGenresLoaded && (countryCode == null || hasCountryStations)) {
                    val orderedStations = applyGenreOrder(allStations)
                    _stationsByGenre.value = orderedStations
                    // The same list is cached twice: once under the "all" key and once under the
                    // default key.
                    storageManager.saveGenresCache(orderedStations, "all")
                    _isDataLoaded.value = true
                    logGenreCounts("ФИНАЛЬНОЕ СОСТОЯНИЕ")
                    if (_stationsByGenre.value.isNotEmpty()) {
                        storageManager.saveGenresCache(_stationsByGenre.value)
                    }
                    return@launch
                }
                // A partial result is published and cached before the retries, so something can
                // show while the slower passes run.
                if (allStations.isNotEmpty()) {
                    val orderedStations = applyGenreOrder(allStations)
                    _stationsByGenre.value = orderedStations
                    storageManager.saveGenresCache(orderedStations)
                }
            } catch (e: Exception) {
            }

            // Повторная загрузка недостающих жанров с меньшим таймаутом
            try {
                // Only genres without a non-empty row are retried.
                val missingGenres = genresToLoad.filter { genre -> allStations.none { it.genre == genre && it.stations.isNotEmpty() } }
                if (missingGenres.isEmpty()) {
                    if (countryCode != null && countryCode != "US" &&
                        allStations.none { station -> station.genre.length == 2 && station.genre.all { char -> char.isLetter() && char.isUpperCase() } }
                    ) {
                        val countryStations =
                            firebaseStorage.getStationsByGenreFromFirebase(countryCode, 20, 0)
                        if (countryStations != null && countryStations.isNotEmpty()) {
                            // The country row is inserted at the front of the list.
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
                    return@launch
                }

                for (genre in missingGenres) {
                    try {
                        // The retry uses a shorter timeout to bound the total wait.
                        val stations = withTimeoutOrNull(3000L) {
                            loadGenreStations(genre)
                        }
                        if (stations != null && stations.isNotEmpty()) {
                            allStations.add(
                                GenreStations(
                                    genre,
                                    stations,
                                    stations.size > 20,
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

                if (genresToLoad.all { genre -> allStations.any { it.genre == genre && it.stations.isNotEmpty() } }) {
                    val orderedStations = applyGenreOrder(allStations)
                    _stationsByGenre.value = orderedStations
                    storageManager.saveGenresCache(orderedStations, "all")
                    logGenreCounts("ФИНАЛЬНОЕ СОСТОЯНИЕ")
                    storageManager.saveGenresCache(_stationsByGenre.value)
                    return@launch
                }
            } catch (e: Exception) {
            }

            // Последняя попытка: не загруженные жанры помечаются пустыми
            try {
                // This is the last pass. Genres still missing here are loaded once more, and any
                // that still fail become empty entries.
                val stillMissingGenres = genresToLoad.filter { genre -> allStations.none { it.genre == genre && it.stations.isNotEmpty() } }
                if (stillMissingGenres.isEmpty()) {
                    if (allStations.isNotEmpty()) {
                        val orderedStations = applyGenreOrder(allStations)
                        _stationsByGenre.value = orderedStations
                        storageManager.saveGenresCache(orderedStations)
                    }
                    return@launch
                }

                for (genre in stillMissingGenres) {
                    try {
                        val stations = withTimeoutOrNull(5000L) {
                            loadGenreStations(genre)
                        }
                        if (stations != null && stations.isNotEmpty()) {
                            allStations.add(
                                GenreStations(
                                    genre,
                                    stations.take(20),
                                    stations.size > 20,
                                    1,
                                    false
                                )
                            )
                        } else {
                            // Null, a timeout or an empty list all leave a placeholder for the
                            // genre.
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
                // _isDataLoaded is set here even when some genres ended up as empty placeholders.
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
            filterAllGenres()
        }
    }

}
