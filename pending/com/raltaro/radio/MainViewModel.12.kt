package com.raltaro.radio

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.raltaro.radio.data.RadioStation
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    
    internal val storageManager = StorageManager(application)
    private val firebaseApi = FirebaseRadioApi(application)
    private val firebaseStorage = FirebaseStorageManager(application)
    internal val _stations = MutableStateFlow<List<RadioStation>>(emptyList())
    internal val _isLoading = MutableStateFlow(false)
    private val _selectedGenre = MutableStateFlow("All")
    private val _errorMessage = MutableStateFlow<String?>(null)
    
    private val _recentStations = MutableStateFlow<List<RadioStation>>(emptyList())

    
    /**
     * Keeps one entry per stationuuid, newest first, at most 20. Adding B to [A, B, C] gives [B,
     * A, C]; with 20 entries, a new station pushes out the last one.
     */
    fun addToRecentFast(station: RadioStation) {
        // Edits a copy, so the new list is published to the flow in one assignment.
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
        // Saves the empty list so the cleared history stays cleared after a restart.
        storageManager.saveRecentStations(emptyList())
    }

    // Загружает топ станций, если список пуст и загрузка не идёт
    fun loadStations() {
        // Skips reloading when stations are already shown or a load is running, so repeated calls
        // do not start parallel loads.
        if (stations.value.isEmpty() && !isLoading.value) {
            loadTopStations()
        }
    }



    fun searchStations(query: String) {
        // A blank query shows the top list again instead of searching.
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
                // Marks the shown list as live search results, not cached data.
                _isFromCache.value = false

            } catch (e: Exception) {
                _errorMessage.value = "Ошибка поиска"
            } finally {
                // Runs on failure too, so the loading flag never stays stuck.
                _isLoading.value = false
            }
        }
    }

    private val _isFromCache = MutableStateFlow(false)


    fun resetToAll() {
        _selectedGenre.value = "All"
        _errorMessage.value = null
        
        val cached = storageManager.getGenresCache()
        // A null or empty cache leaves the current genre list unchanged.
        if (!cached.isNullOrEmpty()) {
            _stationsByGenre.value = applyGenreOrder(cached)
        }
    }


    val stations: StateFlow<List<RadioStation>> = _stations

    val _stationsByGenre = MutableStateFlow<List<GenreStations>>(emptyList())

    val isLoading: StateFlow<Boolean> = _isLoading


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
                
                // The delay sits inside try, so isLoading stays true for these two seconds and
                // turns false only in finally.
                delay(2000)
                // Clears only if the message is still the refresh notice, so an error set during
                // the two seconds stays visible.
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
        viewModelScope.launch {
            storageManager.clearOldCache()
        }
    }
}
