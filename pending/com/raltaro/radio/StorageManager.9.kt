package com.raltaro.radio

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.raltaro.radio.data.RadioStation
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

@Singleton
class StorageManager @Inject constructor(
    private val context: Context,
    private val gson: Gson
) {
    /**
     * Declared as a member, so each instance gets its own delegate; the singleton scope keeps one
     * DataStore for this file, as DataStore allows only one active instance per file in a process.
     */
    private val Context.dataStore by preferencesDataStore(StorageKeys.DATASTORE_NAME)
    private val dataStore: DataStore<Preferences> = context.dataStore

    /**
     * Get cached country stations for a specific page
     */
    fun getCountryStationsPageCache(countryCode: String, page: Int): List<RadioStation>? {
        try {
            // Locale.ROOT keeps the key stable whatever the device locale is. For example, "us"
            // and page 2 give "country_stations_page_US_2".
            val cacheKey = "country_stations_page_${countryCode.uppercase(Locale.ROOT)}_$page"
            val jsonString = runDataStore {
                dataStore.data.map { preferences ->
                    preferences[stringPreferencesKey(cacheKey)] ?: ""
                }.first()
            }
            // A missing key reads as "", which is treated as a cache miss.
            if (jsonString.isNotEmpty()) {
                // Gson type token for List<RadioStation>
                val type = object : TypeToken<List<RadioStation>>() {}.type
                val stations: List<RadioStation> = gson.fromJson(jsonString, type)
                // An empty stored list is also a miss, so callers only ever get null or a
                // non-empty list.
                if (stations.isNotEmpty()) return stations
            }
        } catch (e: Exception) {
            // Silent fail
        }
        return null
    }

    // ========== Navigation Playlist Storage ==========

    /**
     * Cache navigation playlist data (stations, source and title)
     */
    fun saveNavigationPlaylist(stations: List<RadioStation>, source: String, title: String) {
        try {
            val jsonStations = gson.toJson(stations)
            runDataStore {
                // All four values go in one edit, so they are committed together and the timestamp
                // marks this save.
                dataStore.edit { preferences ->
                    preferences[stringPreferencesKey(StorageKeys.KEY_NAVIGATION_PLAYLIST_JSON)] = jsonStations
                    preferences[stringPreferencesKey(StorageKeys.KEY_NAVIGATION_SOURCE)] = source
                    preferences[longPreferencesKey(StorageKeys.KEY_NAVIGATION_TIMESTAMP)] = System.currentTimeMillis()
                    preferences[stringPreferencesKey(StorageKeys.KEY_NAVIGATION_TITLE)] = title
                }
            }
        } catch (e: Exception) {
            // Silent fail
        }
    }

    /**
     * Get cached navigation playlist data
     * 
     * Returns null if no data cached or if cache is old (>1 hour)
     */
    fun getNavigationPlaylist(): NavigationPlaylistData? {
        try {
            val timestamp = runDataStore {
                dataStore.data.map { preferences ->
                    preferences[longPreferencesKey(StorageKeys.KEY_NAVIGATION_TIMESTAMP)] ?: 0L
                }.first()
            }
            // A missing timestamp reads as 0, so the age is huge and the cache counts as expired.
            val ageMs = System.currentTimeMillis() - timestamp

            // Cache expires after 1 hour
            if (ageMs > 3600000L) return null

            val jsonStations = runDataStore {
                dataStore.data.map { preferences ->
                    preferences[stringPreferencesKey(StorageKeys.KEY_NAVIGATION_PLAYLIST_JSON)] ?: ""
                }.first()
            }
            val source = runDataStore {
                dataStore.data.map { preferences ->
                    preferences[stringPreferencesKey(StorageKeys.KEY_NAVIGATION_SOURCE)] ?: ""
                }.first()
            }
            val title = runDataStore {
                dataStore.data.map { preferences ->
                    preferences[stringPreferencesKey(StorageKeys.KEY_NAVIGATION_TITLE)] ?: ""
                }.first()
            }

            // The source and title are returned only when a non-empty station list is stored.
            return if (jsonStations.isNotEmpty()) {
                val type = object : TypeToken<List<RadioStation>>() {}.type
                val stations: List<RadioStation> = gson.fromJson(jsonStations, type)
                if (stations.isNotEmpty()) {
                    NavigationPlaylistData(stations, source, title)
                } else null
            } else null
        } catch (e: Exception) {
            // Any failure, including malformed JSON, is reported as no cached playlist.
            return null
        }
    }

    /**
     * Clear navigation playlist cache
     */
    fun clearNavigationPlaylist() {
        try {
            runDataStore {
                dataStore.edit { preferences ->
                    preferences.remove(stringPreferencesKey(StorageKeys.KEY_NAVIGATION_PLAYLIST_JSON))
                    preferences.remove(stringPreferencesKey(StorageKeys.KEY_NAVIGATION_SOURCE))
                    preferences.remove(stringPreferencesKey(StorageKeys.KEY_NAVIGATION_TIMESTAMP))
                    preferences.remove(stringPreferencesKey(StorageKeys.KEY_NAVIGATION_TITLE))
                }
            }
        } catch (e: Exception) {
            // Silent fail
        }
    }

    /**
     * Data class for navigation playlist cache
     */
    data class NavigationPlaylistData(
        val stations: List<RadioStation>,
        val source: String,
        val title: String
    )
}
