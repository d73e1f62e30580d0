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

class StorageManager(private val context: Context) {

    private val dataStore: DataStore<Preferences>

    private val gson = Gson()

    private val LOADED_COUNTRIES_KEY: Preferences.Key<String>
    private val COUNTRY_ORDER_KEY: Preferences.Key<String>
    private val COUNTRY_GENRE_CACHE_KEY: Preferences.Key<String>

    /**
     * Zero means either never recorded or a failed read.
     */
    fun getPrivacyPolicyAcceptedTime(): Long {
        return try {
            runDataStore {
                dataStore.data.map { prefs ->
                    prefs[PRIVACY_POLICY_ACCEPTED_TIME_KEY] ?: 0L
                }.first()
            }
        } catch (e: Exception) {
            0L
        }
    }

    // Per-genre entries are stored under the base key name followed by "_" and the lowercase genre.
    fun saveLoadedCountries(genre: String, countries: List<String>) {
        // Write failures are swallowed. A lost write only shows up later as a null from the
        // matching getter.
        try {
            val genreLower = genre.lowercase()
            val key = LOADED_COUNTRIES_KEY
            // The key's string form is the prefix, so renaming LOADED_COUNTRIES_KEY leaves every
            // stored genre entry unreachable.
            val keyName = "${key}_$genreLower"
            val json = gson.toJson(countries)
            runDataStore {
                dataStore.edit { prefs ->
                    prefs[stringPreferencesKey(keyName)] = json
                }
            }
        } catch (e: Exception) {

        }
    }

    /**
     * Returns null when nothing is stored, when the stored list is empty, or when the read or
     * parse fails. Callers cannot tell these cases apart.
     */
    fun getLoadedCountries(genre: String): List<String>? {
        try {
            val genreLower = genre.lowercase()
            val key = LOADED_COUNTRIES_KEY
            val keyName = "${key}_$genreLower"
            val json = runDataStore {
                dataStore.data.map { prefs ->
                    prefs[stringPreferencesKey(keyName)] ?: ""
                }.first()
            }
            if (json.isNotEmpty()) {
                val type = object : TypeToken<List<String>>() {}.type
                val countries: List<String> = gson.fromJson(json, type)
                if (countries.isNotEmpty()) {
                    return countries
                }
            }
        } catch (e: Exception) {

        }
        return null
    }

    fun saveCountryOrder(genre: String, countries: List<String>) {
        try {
            val genreLower = genre.lowercase()
            val key = COUNTRY_ORDER_KEY
            val keyName = "${key}_$genreLower"
            val json = gson.toJson(countries)
            runDataStore {
                dataStore.edit { prefs ->
                    prefs[stringPreferencesKey(keyName)] = json
                }
            }
        } catch (e: Exception) {

        }
    }

    /**
     * Same null rules as getLoadedCountries: a missing, empty or unreadable entry all give null.
     */
    fun getCountryOrder(genre: String): List<String>? {
        try {
            val genreLower = genre.lowercase()
            val key = COUNTRY_ORDER_KEY
            val keyName = "${key}_$genreLower"
            val json = runDataStore {
                dataStore.data.map { prefs ->
                    prefs[stringPreferencesKey(keyName)] ?: ""
                }.first()
            }
            if (json.isNotEmpty()) {
                val type = object : TypeToken<List<String>>() {}.type
                val countries: List<String> = gson.fromJson(json, type)
                if (countries.isNotEmpty()) {
                    return countries
                }
            }
        } catch (e: Exception) {

        }
        return null
    }

    /**
     * The country is uppercased and the genre lowercased, so "us"/"Rock" and "US"/"rock" share one
     * entry.
     */
    fun saveCountryGenreCache(countryCode: String, genre: String, stations: List<RadioStation>) {
        try {
            val countryUpper = countryCode.uppercase()
            val genreLower = genre.lowercase()
            val key = COUNTRY_GENRE_CACHE_KEY
            val keyName = "${key}_${countryUpper}_$genreLower"
            val json = gson.toJson(stations)
            runDataStore {
                dataStore.edit { prefs ->
                    prefs[stringPreferencesKey(keyName)] = json
                }
            }
        } catch (e: Exception) {

        }
    }

    /**
     * There is no try here, so read and parse errors reach the caller. A stored empty list comes
     * back as an empty list, not null.
     */
    fun getCountryGenreCache(countryCode: String, genre: String): List<RadioStation>? {
        val countryUpper = countryCode.uppercase()
        val genreLower = genre.lowercase()
        // This must produce the same name saveCountryGenreCache writes, with the same case
        // folding.
        val keyName = "country_genre_cache_${countryUpper}_$genreLower"
        val json = runDataStore {
            dataStore.data.map { prefs ->
                prefs[stringPreferencesKey(keyName)] ?: ""
            }.first()
        }
        if (json.isNotEmpty()) {
            val type = object : TypeToken<List<RadioStation>>() {}.type
            return gson.fromJson(json, type)
        }
        return null
    }

    fun saveCountryStationsViewMode(isListView: Boolean) {
        try {
            runDataStore {
                dataStore.edit { prefs ->
                    prefs[COUNTRY_STATIONS_VIEW_MODE_KEY] = isListView
                }
            }
        } catch (e: Exception) {

        }
    }

    /**
     * Defaults to true, the list view, when the value is unset or cannot be read.
     */
    fun getCountryStationsViewMode(): Boolean {
        return try {
            runDataStore {
                dataStore.data.map { prefs ->
                    prefs[COUNTRY_STATIONS_VIEW_MODE_KEY] ?: true
                }.first()
            }
        } catch (e: Exception) {
            true
        }
    }

}
