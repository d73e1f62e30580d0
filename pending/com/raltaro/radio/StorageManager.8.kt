package com.raltaro.radio

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.raltaro.radio.data.RadioStation
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

// Preference accessors for language, genre, guest mode, favourite sub-genres and the
// per-country station page cache, each reading or writing through the data store.
// Storage failures are swallowed: reads fall back to a default, writes are dropped.
class StorageManager(private val context: Context) {

    private val dataStore: DataStore<Preferences> = context.dataStore
    private val gson = Gson()

    /**
     * "system" is returned both when nothing is stored and when the read fails.
     */
    fun getSelectedLanguage(): String {
        return try {
            runDataStore {
                dataStore.data.map { preferences ->
                    preferences[SELECTED_LANGUAGE] ?: "system"
                }.first()
            }
        } catch (e: Exception) {
            "system"
        }
    }

    /**
     * Write failures are swallowed, so callers cannot tell that a value was not stored.
     */
    fun saveSelectedGenre(genre: String) {
        try {
            runDataStore {
                dataStore.edit { preferences ->
                    preferences[SELECTED_GENRE] = genre
                }
            }
        } catch (e: Exception) {
        }
    }

    fun getSelectedGenre(): String {
        return try {
            runDataStore {
                dataStore.data.map { preferences ->
                    preferences[SELECTED_GENRE] ?: "All"
                }.first()
            }
        } catch (e: Exception) {
            "All"
        }
    }

    fun saveGenreOrder(order: List<String>) {
        try {
            // Serialising before the edit means a Gson failure skips the write and leaves the
            // previous value in place.
            val json = gson.toJson(order)
            runDataStore {
                dataStore.edit { preferences ->
                    preferences[GENRE_ORDER] = json
                }
            }
        } catch (e: Exception) {
        }
    }

    fun getGenreOrder(): List<String> {
        return try {
            val json = runDataStore {
                dataStore.data.map { preferences ->
                    preferences[GENRE_ORDER] ?: ""
                }.first()
            }
            // An empty string only means the key was never written, because an empty saved list
            // serialises as "[]".
            if (json.isNotEmpty()) {
                // The anonymous TypeToken subclass keeps the List<String> element type that
                // erasure would otherwise drop.
                val type = object : TypeToken<List<String>>() {}.type
                // If Gson yields null for the stored text, this throws and the catch returns an
                // empty list.
                gson.fromJson<List<String>>(json, type)!!
            } else emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun saveSelectedLanguage(language: String) {
        try {
            runDataStore {
                dataStore.edit { preferences ->
                    preferences[SELECTED_LANGUAGE] = language
                }
            }
        } catch (e: Exception) {
        }
    }

    fun saveGuestMode(enabled: Boolean) {
        try {
            runDataStore {
                dataStore.edit { preferences ->
                    preferences[GUEST_MODE_ENABLED] = enabled
                }
            }
        } catch (e: Exception) {
        }
    }

    fun getGuestMode(): Boolean {
        return try {
            runDataStore {
                dataStore.data.map { preferences ->
                    preferences[GUEST_MODE_ENABLED] ?: false
                }.first()
            }
        } catch (e: Exception) {
            // A failed read reports guest mode as off, the same as never having set it.
            false
        }
    }

    fun saveFavoriteSubGenres(subGenres: List<String>) {
        try {
            val json = gson.toJson(subGenres)
            runDataStore {
                dataStore.edit { preferences ->
                    preferences[FAVORITE_SUB_GENRES] = json
                }
            }
        } catch (e: Exception) {
        }
    }

    fun getFavoriteSubGenres(): List<String> {
        return try {
            val json = runDataStore {
                dataStore.data.map { preferences ->
                    preferences[FAVORITE_SUB_GENRES] ?: ""
                }.first()
            }
            if (json.isNotEmpty()) {
                val type = object : TypeToken<List<String>>() {}.type
                gson.fromJson<List<String>>(json, type)!!
            } else emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun saveCountryStationsPageCache(countryCode: String, page: Int, stations: List<RadioStation>) {
        try {
            // The country code is uppercased, so "de" and "DE" share an entry, and each page gets
            // its own key: "de", 2 gives "country_stations_page_DE_2".
            val key = "country_stations_page_${countryCode.uppercase()}_$page"
            val json = gson.toJson(stations)
            runDataStore {
                dataStore.edit { preferences ->
                    preferences[stringPreferencesKey(key)] = json
                }
            }
        } catch (e: Exception) {
        }
    }

}
