package com.raltaro.radio

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.raltaro.radio.data.RadioStation
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

// This file is an excerpt of the StorageManager class, showing one part of it: the
// saving and loading of genres, stations, the current station, playback state and track.
// Members used here but declared elsewhere in the class:
//   private fun getCacheDir(): File
//   private fun <T> runDataStore(block: suspend () -> T): T
class StorageManager {
    private val gson = Gson()
    private val dataStore: DataStore<Preferences>

    /**
     * Errors are swallowed here and in the other savers; a failed write reports nothing to the
     * caller.
     */
    fun saveActiveGenres(genres: List<String>) {
        try {
            val json = gson.toJson(genres)
            runDataStore {
                dataStore.edit { prefs -> prefs[ACTIVE_GENRES_KEY] = json }
            }
        } catch (_: Exception) {}
    }

    /**
     * Any read or parse failure yields an empty list instead of an exception.
     */
    fun getActiveGenres(): List<String> {
        return try {
            val json = runDataStore {
                // A missing key reads as an empty string, the same as a stored empty value.
                dataStore.data.map { prefs -> prefs[ACTIVE_GENRES_KEY].orEmpty() }.first()
            }
            if (json.isNotEmpty()) {
                // The TypeToken keeps the element type that erasure would drop, so Gson builds a
                // List<String> rather than a list of untyped values.
                val type = object : TypeToken<List<String>>() {}.type
                gson.fromJson(json, type)
            } else {
                emptyList()
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    // --- PAMIĘĆ PODRĘCZNA (CACHE) STACJI NA URZĄDZENIU ---
    fun saveStationsCache(stations: List<RadioStation>) {
        try {
            val json = gson.toJson(stations)
            val file = File(getCacheDir(), "stations_cache.json")
            file.writeText(json)
            // The timestamp is written only after the station file is written; a failed data write
            // jumps to the catch and leaves the old time.
            File(getCacheDir(), "stations_cache_time.txt").writeText(System.currentTimeMillis().toString())
        } catch (_: Exception) {}
    }

    /**
     * Returns null, never an empty list, when the file is missing, blank, holds an empty array or
     * fails to parse, so callers can tell "no usable cache" apart from data.
     */
    fun getStationsCache(): List<RadioStation>? {
        return try {
            val file = File(getCacheDir(), "stations_cache.json")
            if (file.exists()) {
                val json = file.readText()
                if (json.isNotEmpty()) {
                    val type = object : TypeToken<List<RadioStation>>() {}.type
                    val parsedStations: List<RadioStation> = gson.fromJson(json, type)
                    if (parsedStations.isNotEmpty()) return parsedStations
                }
            }
            null
        } catch (_: Exception) {
            null
        }
    }

    fun saveRecentStations(stations: List<RadioStation>) {
        try {
            val json = gson.toJson(stations)
            runDataStore {
                dataStore.edit { prefs -> prefs[RECENT_STATIONS_KEY] = json }
            }
        } catch (_: Exception) {}
    }

    fun getRecentStations(): List<RadioStation> {
        return try {
            val json = runDataStore {
                dataStore.data.map { prefs -> prefs[RECENT_STATIONS_KEY].orEmpty() }.first()
            }
            if (json.isNotEmpty()) {
                val type = object : TypeToken<List<RadioStation>>() {}.type
                gson.fromJson(json, type)
            } else {
                emptyList()
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun clearRecentStations() {
        try {
            runDataStore {
                dataStore.edit { prefs -> prefs.remove(RECENT_STATIONS_KEY) }
            }
        } catch (_: Exception) {}
    }

    fun saveCurrentStation(station: RadioStation?) {
        try {
            // A null station is stored as an empty string rather than removing the key, and
            // getCurrentStation reads that back as null.
            val json = if (station != null) gson.toJson(station) else ""
            runDataStore {
                dataStore.edit { prefs -> prefs[CURRENT_STATION_KEY] = json }
            }
        } catch (_: Exception) {}
    }

    fun getCurrentStation(): RadioStation? {
        return try {
            val json = runDataStore {
                dataStore.data.map { prefs -> prefs[CURRENT_STATION_KEY].orEmpty() }.first()
            }
            if (json.isNotEmpty()) {
                val type = object : TypeToken<RadioStation>() {}.type
                gson.fromJson<RadioStation>(json, type)
            } else null
        } catch (_: Exception) {
            null
        }
    }

    fun saveIsPlaying(isPlaying: Boolean) {
        try {
            runDataStore {
                dataStore.edit { prefs -> prefs[IS_PLAYING_KEY] = isPlaying }
            }
        } catch (_: Exception) {}
    }

    fun isPlaying(): Boolean {
        return try {
            runDataStore {
                // An unset flag counts as not playing.
                dataStore.data.map { prefs -> prefs[IS_PLAYING_KEY] ?: false }.first()
            }
        } catch (_: Exception) {
            false
        }
    }

    fun saveCurrentTrack(track: String) {
        try {
            runDataStore {
                dataStore.edit { prefs -> prefs[CURRENT_TRACK_KEY] = track }
            }
        } catch (_: Exception) {}
    }
}
