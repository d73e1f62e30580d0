/*
 * Appends one page of main-genre stations to the shared _stations list. The page comes from
 * StorageManager's page cache when it is present; otherwise 20 stations are fetched from the
 * server, sorted, and cached when non-empty. Stations whose stationuuid is already listed are
 * dropped, so loading the same page twice adds nothing. _isLoading is raised for the duration and
 * cleared in finally, and any error leaves the list as it was.
 */
package com.raltaro.radio

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

// Загрузка станций постранично (для пагинации)
fun MainViewModel.loadAllStationsForMainGenre(mainGenre: String, page: Int) {
    viewModelScope.launch {
        try {
            _isLoading.value = true
            // Pages count from 0 in steps of 20: page 0 starts at offset 0 and page 2 at offset
            // 40.
            val offset = page * 20

            val cachedData = storageManager.getMainGenreStationsPageCache(mainGenre, page)

            if (cachedData.isNullOrEmpty()) {
                val response = myServerApi.getStationsByGenre(mainGenre.lowercase(), offset, 20)
                val stationsList = sortStations(response)

                // Добавляем станции к существующему списку (пагинация)
                val currentList = _stations.value.toMutableList()
                val newStations = stationsList.filter { station ->
                    !currentList.any { it.stationuuid == station.stationuuid }
                }
                currentList.addAll(newStations)
                _stations.value = currentList

                if (stationsList.isNotEmpty()) {
                    storageManager.saveMainGenreStationsPageCache(mainGenre, page, stationsList)
                }
            } else {
                val currentList = _stations.value.toMutableList()
                val newStations = cachedData.filter { station ->
                    !currentList.any { it.stationuuid == station.stationuuid }
                }
                currentList.addAll(newStations)
                _stations.value = currentList
            }
        } catch (e: Exception) {
            // Ошибка
        } finally {
            _isLoading.value = false
        }
    }
}
