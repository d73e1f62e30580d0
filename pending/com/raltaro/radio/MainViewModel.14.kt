package com.raltaro.radio

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.raltaro.radio.data.RadioStation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val _stations = MutableStateFlow<List<RadioStation>>(emptyList())

    private val _isLoading = MutableStateFlow(false)

    private val _isLoadingNewGenre = MutableStateFlow(false)

    private val _selectedMainGenre = MutableStateFlow<String?>(null)

    private val _selectedSubGenre = MutableStateFlow<String?>(null)

    private var isGroupedLoading = false

    private val _isGroupedByCountry = MutableStateFlow(false)

    private val _currentGroupingGenre = MutableStateFlow<String?>(null)
    private val _groupedStationsByCountry = MutableStateFlow<List<GenreStations>>(emptyList())

    fun loadStationsByGenreGroupedByCountry(genre: String) {
        // This flag is raised even when the guard below returns early; the load already running
        // clears it in its finally block.
        _isLoadingNewGenre.value = true
        if (isGroupedLoading) return
        // Drops the "grouped_" load-more flags left by an earlier grouping, so a new genre's
        // groups start with no page marked as in flight.
        val keysToRemove = isLoadingMoreForGenre.keys.filter { it.startsWith("grouped_") }
        keysToRemove.forEach { isLoadingMoreForGenre.remove(it) }
        viewModelScope.launch {
            isGroupedLoading = true
            // The map is rebuilt from scratch below, one entry per group in the result.
            fullGroupStations.clear()
            _isGroupedByCountry.value = true
            _currentGroupingGenre.value = genre
            _isLoading.value = true
            try {
                val uiCountry = CountryDetector.getCountrySync(context)
                val uiLang = CountryDetector.getLanguageByCountry(uiCountry)
                val storageManager = StorageManager(context)

                // The user's country goes first, and distinct removes it if BASE_COUNTRIES already
                // lists it.
                val countriesToLoad = (listOf(uiCountry) + BASE_COUNTRIES).distinct()

                // A stored order for this genre takes precedence; the computed order is stored
                // only when none exists yet.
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

                // Fetches the first five countries in order, plus any country loaded before that
                // is still in the order. For example, with order A..H and loaded [B, G, X], it
                // fetches A..E and G; X is skipped.
                val firstFiveCountries = mutableListOf<String>()
                val visitedCountries = mutableListOf<String>()
                val firstFiveFromOrder = orderedCountries.take(5)
                firstFiveCountries.addAll(firstFiveFromOrder)
                visitedCountries.addAll(firstFiveFromOrder)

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
                    // Only a non-empty cache counts. An empty cached list falls through to a
                    // network fetch.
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
                    // A failed request is treated like an empty answer. The group is then shown
                    // empty with hasMore false.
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
                    // Countries outside the fetched set get empty groups with hasMore true, so
                    // they can be paged in later.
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

                // Ranks groups by their position in orderedCountries, and names missing from it
                // sort last. Ties go to non-empty groups, then larger groups, then name.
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
                // The sorted groups are cached under the "country" key.
                storageManager.saveGenresCache(sortedResult, "country")
                _isLoading.value = false
                // The grouped view replaces the flat list and the genre selection, so both are
                // cleared.
                _stations.value = emptyList()
                _selectedMainGenre.value = null
                _selectedSubGenre.value = null
            } catch (e: Exception) {
                // On failure only the loading flag is reset. The grouping flag and the genre set
                // above keep their new values.
                _errorMessage.value = "Ошибка загрузки: ${e.message}"
                _isLoading.value = false
            } finally {
                // Releases the guard so the next call can start a load.
                isGroupedLoading = false
                _isLoadingNewGenre.value = false
            }
        }
    }

    private val context: Context = application.applicationContext

    private val myServerApi = MyServerApi()

    private val _errorMessage = MutableStateFlow<String?>(null)

    private val isLoadingMoreForGenre: MutableMap<String, Boolean> = mutableMapOf()

    private val fullGroupStations: MutableMap<String, List<RadioStation>> = mutableMapOf()
}
