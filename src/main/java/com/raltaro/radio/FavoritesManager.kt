/*
 * Keeps favorite radio stations in private SharedPreferences as two Gson JSON lists: the station
 * objects and a separate list of station uuids that sets display order. Reads go through a
 * five-second in-memory cache of the station list. Every write through saveFavorites or
 * saveFavoritesOrder, and clearAllFavorites, clears that cache so the next read reloads from
 * prefs. Adding and removing update both lists, and getFavorites sorts stations by their position
 * in the order list.
 */
package com.raltaro.radio

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.raltaro.radio.data.RadioStation

class FavoritesManager(private val context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("favorites_prefs", Context.MODE_PRIVATE)
    private val gson = Gson()
    
    // Кэш для улучшения производительности
    private var cachedFavorites: List<RadioStation>? = null
    private var cacheTime: Long = 0
    /**
     * Cache lifetime in milliseconds.
     */
    private val CACHE_DURATION = 5000L // 5 секунд
    
    // Оптимизация логирования
    private var lastLogTime = 0L
    private val LOG_INTERVAL = 30000L // 30 секунд
    private var logCounter = 0
    
    companion object {
        private const val KEY_FAVORITES = "favorites_list"
        private const val KEY_FAVORITES_ORDER = "favorites_order"
    }
    
    private fun logDebug(message: String) {}
    
    /**
     * The cache is reset after the write so the next loadFavoritesCached reads the newly stored
     * list rather than a stale copy.
     */
    private fun saveFavorites(stations: List<RadioStation>) {
        val json = gson.toJson(stations)
        prefs.edit().putString(KEY_FAVORITES, json).apply()
        cachedFavorites = null
        cacheTime = 0L
    }
    
    /**
     * A missing key or JSON that fails to parse both yield an empty list, so corrupt data reads as
     * no favorites.
     */
    private fun loadFavorites(): List<RadioStation> {
        val json = prefs.getString(KEY_FAVORITES, null)
        return if (json == null) {
            emptyList()
        } else {
            try {
                // The anonymous TypeToken subclass keeps the generic element type, which erasure
                // would otherwise lose.
                val type = object : TypeToken<List<RadioStation>>() {}.type
                gson.fromJson<List<RadioStation>>(json, type)
            } catch (e: Exception) {
                emptyList()
            }
        }
    }
    
    private fun loadFavoritesCached(): List<RadioStation> {
        val now = System.currentTimeMillis()
        // For example, with cacheTime 1000 a call at 5999 returns the cached list, while a call at
        // 6000 reloads from prefs.
        if (cachedFavorites != null && now - cacheTime < CACHE_DURATION) {
            return cachedFavorites!!
        }
        val favorites = loadFavorites()
        cachedFavorites = favorites
        cacheTime = now
        return favorites
    }
    
    fun addToFavorites(station: RadioStation): Boolean {
        val favorites = loadFavoritesCached().toMutableList()
        // Duplicates are detected by stationuuid; an existing uuid returns false and nothing is
        // written.
        if (!favorites.any { it.stationuuid == station.stationuuid }) {
            favorites.add(station)
            saveFavorites(favorites)
            
            // The uuid is appended, so the new station sorts last in getFavorites.
            val currentOrder = getFavoritesOrder().toMutableList()
            currentOrder.add(station.stationuuid)
            saveFavoritesOrder(currentOrder)
            
            return true
        }
        return false
    }
    
    fun removeFromFavorites(stationId: String): Boolean {
        val favorites = loadFavoritesCached().toMutableList()
        // Every entry with this uuid is removed, and its uuid is also removed from the order list.
        val removed = favorites.removeAll { it.stationuuid == stationId }
        if (removed) {
            saveFavorites(favorites)
            
            val currentOrder = getFavoritesOrder().toMutableList()
            currentOrder.removeAll { it == stationId }
            saveFavoritesOrder(currentOrder)
        }
        return removed
    }
    
    fun isFavorite(stationId: String): Boolean {
        return loadFavoritesCached().any { it.stationuuid == stationId }
    }
    
    fun getFavorites(): List<RadioStation> {
        val favorites = loadFavoritesCached()
        val order = getFavoritesOrder()
        
        if (order.isNotEmpty()) {
            // indexOf gives -1 for uuids missing from the order, so those stations come first.
            // With order [b, a] and stations a, b, c, the result is c, b, a.
            return favorites.sortedBy { order.indexOf(it.stationuuid) }
        }
        
        return favorites
    }
    
    private fun getFavoritesOrder(): List<String> {
        val json = prefs.getString(KEY_FAVORITES_ORDER, null)
        return if (json != null) {
            try {
                val type = object : TypeToken<List<String>>() {}.type
                gson.fromJson<List<String>>(json, type)
            } catch (e: Exception) {
                emptyList()
            }
        } else {
            emptyList()
        }
    }
    
    private fun saveFavoritesOrder(order: List<String>) {
        val json = gson.toJson(order)
        prefs.edit().putString(KEY_FAVORITES_ORDER, json).apply()
        cachedFavorites = null
        cacheTime = 0L
    }
    
    /**
     * When at least one uuid matches, stations whose uuid is not in the order are dropped from
     * storage. When none match, the station list is kept, but the order list is still replaced.
     */
    fun reorderFavorites(order: List<String>) {
        val currentFavorites = loadFavoritesCached()
        val favoritesMap = currentFavorites.associateBy { it.stationuuid }
        val reorderedFavorites = order.mapNotNull { favoritesMap[it] }
        
        if (reorderedFavorites.isNotEmpty()) {
            saveFavorites(reorderedFavorites)
        }
        
        saveFavoritesOrder(order)
    }
    
    fun updateStationName(uuid: String, newName: String) {
        // Built from getFavorites, so the saved list is also written in display order.
        val favorites = getFavorites().map { station ->
            if (station.stationuuid == uuid) station.copy(customName = newName) else station
        }
        saveFavorites(favorites)
    }
    
    fun clearAllFavorites() {
        prefs.edit().remove(KEY_FAVORITES).apply()
        prefs.edit().remove(KEY_FAVORITES_ORDER).apply()
        cachedFavorites = null
        cacheTime = 0L
    }
}
