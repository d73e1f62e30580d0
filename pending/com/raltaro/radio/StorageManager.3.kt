package com.raltaro.radio

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Every method catches all exceptions and falls back to a default (0, null or no change), so
 * storage failures never reach callers.
 */
class StorageManager(private val context: Context) {
    private lateinit var dataStore: DataStore<Preferences>
    private lateinit var gson: Gson
    private lateinit var COUNTRY_GENRE_LIST_KEY: Preferences.Key<String>

    // ===== COUNTRY GENRE =====

    fun getCountryGenreCacheTime(genre: String): Long {
        return try {
            runDataStore {
                dataStore.data.map {
                    // The genre is lowercased, so "Rock" and "rock" share one timestamp; a missing
                    // entry reads as 0L.
                    it[longPreferencesKey("${COUNTRY_GENRE_LIST_KEY}_${genre.lowercase()}_time")] ?: 0L
                }.first()
            }
        } catch (e: Exception) {
            0L
        }
    }

    fun clearGenreCache(genre: String) {
        try {
            val cacheDir = File(context.cacheDir, "radio_cache")
            // listFiles() returns null when the directory is absent, and then no file is deleted.
            // The match is a case-insensitive substring test on the file name.
            cacheDir.listFiles()?.forEach { file ->
                if (file.name.contains(genre.lowercase(), ignoreCase = true)) {
                    file.delete()
                }
            }

            // Runs even when file deletions fail, because the result of delete() is ignored.
            runDataStore {
                dataStore.edit { prefs ->
                    prefs.asMap()
                        .filterKeys { it.name.startsWith("${COUNTRY_GENRE_CACHE_KEY}_${genre.lowercase()}_") }
                        .keys.forEach { prefs.remove(it) }
                }
            }
        } catch (e: Exception) {}
    }

    fun saveCountryGenreList(genre: String, countries: List<String>) {
        try {
            // Same lowercased key as in getCountryGenreList, so a save and a later read agree.
            val cacheKey = "${COUNTRY_GENRE_LIST_KEY}_${genre.lowercase()}"
            val jsonStr = gson.toJson(countries)

            runDataStore {
                dataStore.edit { prefs ->
                    prefs[stringPreferencesKey(cacheKey)] = jsonStr
                }
            }
        } catch (e: Exception) {}
    }

    fun getCountryGenreList(genre: String): List<String>? {
        return try {
            val cacheKey = "${COUNTRY_GENRE_LIST_KEY}_${genre.lowercase()}"
            val jsonStr = runDataStore {
                // A missing key reads as "", which skips the JSON parse below.
                dataStore.data.map { it[stringPreferencesKey(cacheKey)] ?: "" }.first()
            }

            if (jsonStr.isNotEmpty()) {
                val type = object : TypeToken<List<String>>() {}.type
                val countries: List<String> = gson.fromJson(jsonStr, type)
                // A stored empty list also returns null, so callers cannot tell it apart from no
                // entry.
                return if (countries.isNotEmpty()) countries else null
            }
            null
        } catch (e: Exception) {
            // Malformed JSON lands here and returns null.
            null
        }
    }

    fun clearCountryGenreCache() {
        try {
            runDataStore {
                dataStore.edit { prefs ->
                    prefs.asMap().keys.filter { it.name.startsWith("${COUNTRY_GENRE_LIST_KEY.name}_") }
                        .forEach { prefs.remove(it) }
                }
            }
        } catch (e: Exception) {}
    }

    // ===== MEMORY =====

    fun saveMemoryState(usedMB: Float, isLow: Boolean, isCritical: Boolean) {
        try {
            runDataStore {
                // All four values go in one edit, and the timestamp set here decides freshness in
                // getMemoryState.
                dataStore.edit { prefs ->
                    prefs[floatPreferencesKey(MEMORY_USED_MB_KEY.name)] = usedMB
                    prefs[booleanPreferencesKey(MEMORY_IS_LOW_KEY.name)] = isLow
                    prefs[booleanPreferencesKey(MEMORY_IS_CRITICAL_KEY.name)] = isCritical
                    prefs[longPreferencesKey(MEMORY_TIME_KEY.name)] = System.currentTimeMillis()
                }
            }
        } catch (e: Exception) {}
    }

    fun getMemoryState(): Triple<Float, Boolean, Boolean> {
        return try {
            // A missing timestamp reads as 0, which is older than 300000 ms (5 * 60 * 1000), so a
            // state that was never saved returns the defaults.
            val time = runDataStore {
                dataStore.data.map { it[longPreferencesKey(MEMORY_TIME_KEY.name)] ?: 0L }.first()
            }
            // A stored state older than five minutes counts as unknown
            if (System.currentTimeMillis() - time > 5 * 60 * 1000) return Triple(0f, false, false)

            val mb = runDataStore {
                dataStore.data.map { it[floatPreferencesKey(MEMORY_USED_MB_KEY.name)] ?: 0f }.first()
            }
            val low = runDataStore {
                dataStore.data.map { it[booleanPreferencesKey(MEMORY_IS_LOW_KEY.name)] ?: false }.first()
            }
            val critical = runDataStore {
                dataStore.data.map { it[booleanPreferencesKey(MEMORY_IS_CRITICAL_KEY.name)] ?: false }.first()
            }
            Triple(mb, low, critical)
        } catch (e: Exception) {
            Triple(0f, false, false)
        }
    }

    fun logAllKeys(tag: String = "StorageManager") {
        try {
            val allKeys = runDataStore { dataStore.data.map { it }.first().asMap() }
        } catch (e: Exception) {}
    }
}
