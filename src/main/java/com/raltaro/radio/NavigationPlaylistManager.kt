/*
 * Keeps the station list used for next/previous navigation in a StateFlow, together with its
 * source, title and current position. setNavigationPlaylist replaces the list after dropping
 * duplicate stationuuid values. updateCurrentStation moves the position, and
 * updatePlaylistStations appends unseen stations while keeping the current station's position.
 * Next/previous lookups read the stored list, or favorites and then recent stations when it is
 * empty, and wrap around at both ends.
 */
package com.raltaro.radio

import com.raltaro.radio.data.RadioStation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class NavigationPlaylistManager(
    private val favoritesManager: FavoritesManager,
    private val storageManager: StorageManager
) {
    
    /**
     * currentIndex is -1 when no station in stations is marked as current.
     */
    data class NavigationPlaylistState(
        val stations: List<RadioStation> = emptyList(),
        val source: PlaylistSource = PlaylistSource.NONE,
        val sourceTitle: String = "",
        val currentIndex: Int = -1
    )
    
    enum class PlaylistSource {
        FAVORITES,
        HISTORY,
        GENRE,
        NONE
    }
    
    private val _state = MutableStateFlow(NavigationPlaylistState())
    val state: StateFlow<NavigationPlaylistState> = _state.asStateFlow()
    
    fun setNavigationPlaylist(
        stations: List<RadioStation>,
        source: PlaylistSource,
        title: String,
        currentStationId: String? = null
    ) {
        // Keeps the first occurrence of each stationuuid, so an index looked up by id is
        // unambiguous.
        val validStations = stations.distinctBy { it.stationuuid }
        
        // Stays -1 when no id is passed or the id is not in the deduplicated list.
        val currentIndex = currentStationId?.let { stationId ->
            validStations.indexOfFirst { it.stationuuid == stationId }
        } ?: -1
        
        _state.value = NavigationPlaylistState(
            stations = validStations,
            source = source,
            sourceTitle = title,
            currentIndex = currentIndex
        )
    }
    
    // Falls back to favorites, then to recent stations, when no playlist is set.
    fun getNavigationPlaylist(): List<RadioStation> {
        if (_state.value.stations.isNotEmpty()) {
            return _state.value.stations
        }
        
        val favorites = favoritesManager.getFavorites()
        if (favorites.isNotEmpty()) {
            return favorites
        }
        
        return storageManager.getRecentStations()
    }
    
    fun getNavigationSource(): PlaylistSource = _state.value.source
    
    fun getNavigationTitle(): String = _state.value.sourceTitle
    
    fun getNextStation(currentStationId: String? = null): RadioStation? {
        val playlist = getNavigationPlaylist()
        if (playlist.isEmpty()) return null
        
        // With no explicit id, uses the id of the stored current station. When that is also
        // missing, it uses the stored currentIndex, which is then applied to whichever list
        // getNavigationPlaylist returned.
        val stationId = currentStationId ?: _state.value.stations.getOrNull(_state.value.currentIndex)?.stationuuid
        val index = stationId?.let { id ->
            playlist.indexOfFirst { it.stationuuid == id }
        } ?: _state.value.currentIndex
        
        // A not-found or out-of-range index becomes -1, so navigation restarts at the first
        // station. With 3 stations, index 2 gives 0 and index 1 gives 2.
        val safeIndex = if (index in 0 until playlist.size) index else -1
        // Wraps around to the first station after the last one
        val nextIndex = if (safeIndex in 0 until playlist.lastIndex) safeIndex + 1 else 0
        
        return playlist.getOrNull(nextIndex)
    }
    
    fun getPreviousStation(currentStationId: String? = null): RadioStation? {
        val playlist = getNavigationPlaylist()
        if (playlist.isEmpty()) return null
        
        val stationId = currentStationId ?: _state.value.stations.getOrNull(_state.value.currentIndex)?.stationuuid
        val index = stationId?.let { id ->
            playlist.indexOfFirst { it.stationuuid == id }
        } ?: _state.value.currentIndex
        
        val safeIndex = if (index in 0 until playlist.size) index else -1
        // With 3 stations, index 1 gives 0, index 0 wraps to 2, and an unknown station also gives
        // 2.
        val prevIndex = when {
            safeIndex > 0 -> safeIndex - 1
            safeIndex == 0 -> playlist.lastIndex
            else -> playlist.lastIndex
        }
        
        return playlist.getOrNull(prevIndex)
    }
    
    fun updateCurrentStation(stationId: String) {
        val currentState = _state.value
        // A station not in the stored list sets the index to -1. The flow is written only when the
        // index actually changes, which avoids redundant emissions.
        val newIndex = currentState.stations.indexOfFirst { it.stationuuid == stationId }
        
        if (newIndex != currentState.currentIndex) {
            _state.value = currentState.copy(currentIndex = newIndex)
        }
    }
    
    fun updatePlaylistStations(newStations: List<RadioStation>) {
        if (newStations.isEmpty()) return
        
        val currentState = _state.value
        // With no stored list, the new stations become the playlist under the existing source and
        // title, with no current station.
        if (currentState.stations.isEmpty()) {
            setNavigationPlaylist(
                stations = newStations,
                source = currentState.source,
                title = currentState.sourceTitle
            )
            return
        }
        
        val existingIds = currentState.stations.map { it.stationuuid }.toSet()
        // Appends only ids not already present, each once, so existing order and indices stay
        // unchanged.
        val stationsToAdd = newStations.filter { it.stationuuid !in existingIds }.distinctBy { it.stationuuid }
        
        if (stationsToAdd.isNotEmpty()) {
            val updatedStations = currentState.stations + stationsToAdd
            
            val currentStationId = currentState.stations.getOrNull(currentState.currentIndex)?.stationuuid
            // Because stations are only appended, the current station usually keeps its index. If
            // the id is not found, the old index is kept.
            val newIndex = currentStationId?.let { id ->
                updatedStations.indexOfFirst { it.stationuuid == id }
            } ?: currentState.currentIndex
            
            _state.value = currentState.copy(
                stations = updatedStations,
                currentIndex = if (newIndex >= 0) newIndex else currentState.currentIndex
            )
        }
    }
    
    fun clearNavigationPlaylist() {
        // Resets to an empty list, NONE source and index -1, so navigation falls back to favorites
        // or recent stations.
        _state.value = NavigationPlaylistState()
    }
    
    fun hasNavigationPlaylist(): Boolean {
        return _state.value.stations.isNotEmpty()
    }

    companion object {
        private const val TAG = "NavigationPlaylist"
    }
}
