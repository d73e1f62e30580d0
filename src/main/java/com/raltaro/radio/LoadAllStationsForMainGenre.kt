package com.raltaro.radio

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/**
 * МЕТОД loadAllStationsForMainGenre - загружает станции для главного жанра:
 * сначала из кэша, а если кэш пуст - с сервера
 */
fun MainViewModel.loadAllStationsForMainGenre(mainGenre: String) {
    viewModelScope.launch {
        try {
            _isLoading.value = true
            val cachedData = storageManager.getMainGenreStationsCache(mainGenre)

            if (cachedData.isNullOrEmpty()) {
                // Загружаем данные с сервера только если кэш пуст
                val response = myServerApi.getStationsByGenre(mainGenre.lowercase(), 0, 100)
                val stationsList = sortStations(response)

                // Обновляем UI данными с сервера
                _stations.value = stationsList
                _stationsByGenre.value = emptyList()

                // Сохраняем загруженные данные в кэш
                if (stationsList.isNotEmpty()) {
                    storageManager.saveMainGenreStationsCache(mainGenre, stationsList)
                }
            } else {
                // Используем данные из кэша БЕЗ запроса к серверу
                _stations.value = cachedData
                _stationsByGenre.value = emptyList()
            }
        } catch (e: Exception) {
            // Ошибка
        } finally {
            _isLoading.value = false
        }
    }
}
