package com.raltaro.radio

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val context: Context = application
    private val myServerApi = MyServerApi()
    private val storageManager = StorageManager(context)

    private val _stationsByGenre = MutableStateFlow<List<GenreStations>>(emptyList())
    private val isLoadingMoreForGenre = mutableMapOf<String, Boolean>()
    private var genreOrder: List<String> = emptyList()

    // Încărcare regulată (pentru orice altă secțiune)
    private fun loadMoreRegularGenre(genre: String, currentPage: Int) {
        val loadingKey = "regular_$genre"
        if (isLoadingMoreForGenre[loadingKey] == true) return

        var genreIndex = _stationsByGenre.value.indexOfFirst { it.genre == genre }
        if (genreIndex == -1) {
            val newGenre = GenreStations(genre, emptyList(), true, 0, false)
            _stationsByGenre.value = _stationsByGenre.value.toMutableList().apply { add(newGenre) }
            genreIndex = _stationsByGenre.value.indexOfFirst { it.genre == genre }
            if (genreIndex == -1) return
        }
        val loadingGenre = _stationsByGenre.value[genreIndex]
        if (!loadingGenre.hasMore) return

        // 🔍 Detectează prima pagină
        val isFirstPage = (loadingGenre.stations.isEmpty() && loadingGenre.currentPage == 0)

        // The index found before launch is reused after the request, so the genre list must not be
        // reordered or shortened while a load runs.
        viewModelScope.launch {
            isLoadingMoreForGenre[loadingKey] = true
            val updated = _stationsByGenre.value.toMutableList()
            updated[genreIndex] = loadingGenre.copy(isLoading = true)
            _stationsByGenre.value = updated.toList()

            try {
                val pageSize = 20
                // The first page starts at offset 0; later pages start after the next page number
                val nextPage = if (isFirstPage) 1 else currentPage + 1
                // With currentPage 1, nextPage is 2 and offset is 40.
                val offset = if (isFirstPage) 0 else nextPage * pageSize
                // Replace spaces with dashes
                val normalizedGenre = genre.lowercase().replace(" ", "-")
                val rawStations = myServerApi.getStationsByGenre(normalizedGenre, offset, pageSize)
                val newStations = sortStations(rawStations)

                // A page shorter than pageSize ends paging; a full last page costs one more
                // request that comes back empty.
                val hasMore = newStations.size == pageSize
                val loaded = _stationsByGenre.value.toMutableList()
                val mergedStations: List<RadioStation>
                if (isFirstPage) {
                    mergedStations = newStations
                    loaded[genreIndex] = loadingGenre.copy(
                        stations = mergedStations, hasMore = hasMore, currentPage = nextPage, isLoading = false
                    )
                } else {
                    // Later pages append to the entry currently in the flow, not to the snapshot
                    // taken before launch.
                    val current = loaded[genreIndex]
                    mergedStations = current.stations + newStations
                    loaded[genreIndex] = current.copy(
                        stations = mergedStations, hasMore = hasMore, currentPage = nextPage, isLoading = false
                    )
                }
                _stationsByGenre.value = loaded.toList()

                // Keep the "all" genres cache in step with the loaded stations
                val manager = StorageManager(context)
                val cached = manager.getGenresCache("all") ?: emptyList()
                // Only genres already in the cache are updated; a genre missing from it is not
                // added.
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
                // This also runs if saving the cache fails, so the stations revert to the
                // snapshot, and hasMore false blocks further loads for this genre.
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

}
