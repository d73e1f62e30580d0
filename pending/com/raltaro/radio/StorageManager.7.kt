package com.raltaro.radio

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class StorageManager(private val context: Context) {
    companion object {
        private val ANNOUNCE_TIME_KEY = booleanPreferencesKey("announce_time")
        private val BLACKLIST_KEY = stringPreferencesKey("blacklist")
        private val STATIONS_CACHE_TIME = longPreferencesKey("stations_cache_time")
        private val LAST_SWITCH_TIME = longPreferencesKey("last_switch_time")
        private val IS_TRACK_CHANGED = booleanPreferencesKey("is_track_changed")
        private val CURRENT_TRACK_NAME = stringPreferencesKey("current_track_name")
        private val AUTO_SWITCH_ACTIVE = booleanPreferencesKey("auto_switch_active")
        private val RECENT_STATIONS = stringPreferencesKey("recent_stations")
        private val LAST_STATION = stringPreferencesKey("last_station")
        private val CACHED_STATIONS = stringPreferencesKey("cached_stations")
    }

    private var cachedGenres: List<GenreStations>? = null
    private var cachedGenresTime: Long = 0L
    private val gson = Gson()
    private val dataStore: DataStore<Preferences> = context.dataStore

    fun saveAnnounceTime(enabled: Boolean) {
        // A failed write is swallowed, and the caller is not told about it.
        try {
            runDataStore {
                dataStore.edit { prefs -> prefs[ANNOUNCE_TIME_KEY] = enabled }
            }
        } catch (e: Exception) {}
    }

    fun getBlacklist(): List<String> {
        return try {
            val jsonString = runDataStore {
                dataStore.data.map { it[BLACKLIST_KEY] ?: "" }.first()
            }
            // An empty string means nothing is saved yet. Malformed JSON throws and falls into the
            // catch, which also returns an empty list.
            if (jsonString.isNotEmpty()) gson.fromJson(jsonString, object : TypeToken<List<String>>() {}.type) else emptyList()
        } catch (e: Exception) { emptyList() }
    }

    fun saveBlacklist(blacklist: List<String>) {
        try {
            val jsonString = gson.toJson(blacklist)
            runDataStore {
                dataStore.edit { prefs -> prefs[BLACKLIST_KEY] = jsonString }
            }
        } catch (e: Exception) {}
    }

    fun saveAutoSwitchState(lastSwitchTime: Long, isTrackChanged: Boolean, currentTrackName: String, isActive: Boolean) {
        try {
            runDataStore {
                // All four fields are written in one edit, so they are stored together and are
                // never half-updated.
                dataStore.edit { prefs ->
                    prefs[LAST_SWITCH_TIME] = lastSwitchTime
                    prefs[IS_TRACK_CHANGED] = isTrackChanged
                    prefs[CURRENT_TRACK_NAME] = currentTrackName
                    prefs[AUTO_SWITCH_ACTIVE] = isActive
                }
            }
        } catch (e: Exception) {}
    }

    fun getLastSwitchTime(): Long {
        return try {
            runDataStore {
                // A missing or unreadable value falls back to the current time, so the time since
                // the last switch reads as zero rather than as a very old timestamp.
                dataStore.data.map { it[LAST_SWITCH_TIME] ?: System.currentTimeMillis() }.first()
            }
        } catch (e: Exception) { System.currentTimeMillis() }
    }

    fun getIsTrackChanged(): Boolean {
        return try {
            runDataStore {
                dataStore.data.map { it[IS_TRACK_CHANGED] ?: false }.first()
            }
        } catch (e: Exception) { false }
    }

    fun getCurrentTrackName(): String {
        return try {
            runDataStore {
                dataStore.data.map { it[CURRENT_TRACK_NAME] ?: "" }.first()
            }
        } catch (e: Exception) { "" }
    }

    fun getAutoSwitchActive(): Boolean {
        return try {
            runDataStore {
                dataStore.data.map { it[AUTO_SWITCH_ACTIVE] ?: false }.first()
            }
        } catch (e: Exception) { false }
    }

    // Drops the stations cache once it is older than a day and keeps at most 20 recent stations.
    fun clearOldCache() {
        try {
            // 24 * 60 * 60 * 1000 = 86,400,000 ms. This fits in an Int and is widened to Long in
            // the subtraction.
            val oneDayAgo = System.currentTimeMillis() - (24 * 60 * 60 * 1000)
            val cacheTime = runDataStore {
                dataStore.data.map { it[STATIONS_CACHE_TIME] ?: 0L }.first()
            }
            if (cacheTime < oneDayAgo) {
                runDataStore {
                    // Only the timestamp is removed. A missing key reads as 0L, so every later
                    // check also treats the cache as older than a day.
                    dataStore.edit { prefs -> prefs.remove(STATIONS_CACHE_TIME) }
                }
            }
            val recentList = getRecentStations()
            if (recentList.size > 20) {
                // This keeps the first 20 entries in the order the list is stored.
                saveRecentStations(recentList.take(20))
            }
        } catch (e: Exception) {}
    }

    fun clearAllCache() {
        try {
            getCacheDir().deleteRecursively()
            // The directory is recreated so it still exists after it is wiped.
            getCacheDir().mkdirs()

            cachedGenres = null
            cachedGenresTime = 0L

            runDataStore {
                // The blacklist, announce-time and auto-switch keys are left untouched.
                dataStore.edit { prefs ->
                    prefs.remove(RECENT_STATIONS)
                    prefs.remove(LAST_STATION)
                    prefs.remove(CACHED_STATIONS)
                    prefs.remove(STATIONS_CACHE_TIME)
                }
            }
        } catch (e: Exception) {}
    }

}
