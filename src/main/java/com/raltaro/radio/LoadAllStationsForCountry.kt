package com.raltaro.radio

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

// Обработка загрузки всех станций для страны
fun MainViewModel.loadAllStationsForCountry(countryCode: String) {
    // On any exception the stations are left unchanged and the error is swallowed. finally always
    // clears the loading flag.
    viewModelScope.launch {
        try {
            _isLoading.value = true

            val cachedData = storageManager.getCountryStationsCache(countryCode)

            if (cachedData.isNullOrEmpty()) {
                // Загружаем данные с сервера только если кэш пуст
                val response = myServerApi.getStationsByCountry(countryCode, 0, 20)
                val stationsList = sortStations(response)

                // Обновляем UI данными с сервера
                _stations.value = stationsList
                _stationsByGenre.value = emptyList()

                // Сохраняем загруженные данные в кэш
                if (stationsList.isNotEmpty()) {
                    storageManager.saveCountryStationsCache(countryCode, stationsList)
                }
            } else {
                // Используем данные из кэша БЕЗ запроса к серверу
                _stations.value = cachedData
                _stationsByGenre.value = emptyList()
            }

        } catch (e: Exception) {
            // Ошибка загрузки игнорируется
        } finally {
            _isLoading.value = false
        }
    }
}
