package com.raltaro.radio

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.edit
import com.google.gson.Gson
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking

/**
 * Wraps a preferences DataStore behind plain blocking calls. Every public method blocks the
 * calling thread until the read or write finishes, and errors become defaults instead of
 * exceptions.
 */
class StorageManager(private val context: Context) {

    private var cachedGenres: List<GenreStations>? = null
    private var cachedGenresAll: List<GenreStations>? = null
    private var cachedGenresCountry: List<GenreStations>? = null
    private var cachedGenresTime: Long = 0L

    /**
     * The key names are what is persisted on the device; renaming one makes values already stored
     * under the old name unreachable.
     */
    private val GENRES_CACHE_KEY = stringPreferencesKey("genres_cache")
    private val GENRES_CACHE_ALL_KEY = stringPreferencesKey("genres_cache_all")
    private val GENRES_CACHE_COUNTRY_KEY = stringPreferencesKey("genres_cache_country")
    private val GENRES_CACHE_TIMESTAMP_KEY = longPreferencesKey("genres_cache_timestamp")
    private val ACTIVE_GENRES_KEY = stringPreferencesKey("active_genres")
    private val GENRE_ORDER_KEY = stringPreferencesKey("genre_order")
    private val STATIONS_CACHE_KEY = stringPreferencesKey("stations_cache")
    private val STATIONS_CACHE_TIME_KEY = longPreferencesKey("stations_cache_time")
    private val RECENT_STATIONS_KEY = stringPreferencesKey("recent_stations")
    private val CURRENT_STATION_KEY = stringPreferencesKey("current_station")
    private val IS_PLAYING_KEY = booleanPreferencesKey("is_playing")
    private val THEME_MODE_KEY = stringPreferencesKey("theme_mode")
    private val AUTO_START_KEY = booleanPreferencesKey("auto_start_station")
    private val AUTO_SWITCH_KEY = booleanPreferencesKey("auto_switch_stations")
    private val AUTO_SWITCH_INTERVAL_KEY = intPreferencesKey("auto_switch_interval")
    private val ANNOUNCE_TIME_KEY = booleanPreferencesKey("announce_time")
    private val BLACKLIST_KEY = stringPreferencesKey("blacklist_tracks")
    private val LAST_SWITCH_TIME_KEY = longPreferencesKey("last_switch_time")
    private val IS_TRACK_CHANGED_KEY = booleanPreferencesKey("is_track_changed")
    private val CURRENT_TRACK_NAME_KEY = stringPreferencesKey("current_track_name")
    private val AUTO_SWITCH_ACTIVE_KEY = booleanPreferencesKey("auto_switch_active")
    private val CURRENT_TRACK_KEY = stringPreferencesKey("current_track")
    private val SHOW_PLAYER_KEY = booleanPreferencesKey("show_player")
    private val SELECTED_LANGUAGE_KEY = stringPreferencesKey("selected_language")
    private val GUEST_MODE_KEY = booleanPreferencesKey("guest_mode")
    private val FAVORITE_SUB_GENRES_KEY = stringPreferencesKey("favorite_sub_genres")
    private val COUNTRY_STATIONS_CACHE_KEY = stringPreferencesKey("country_stations_cache")
    private val COUNTRY_STATIONS_CACHE_TIME_KEY = longPreferencesKey("country_stations_cache_time")
    private val NAVIGATION_PLAYLIST_KEY = stringPreferencesKey("navigation_playlist")
    private val NAVIGATION_SOURCE_KEY = stringPreferencesKey("navigation_source")
    private val NAVIGATION_TITLE_KEY = stringPreferencesKey("navigation_title")
    private val NAVIGATION_TIMESTAMP_KEY = longPreferencesKey("navigation_timestamp")
    private val SELECTED_TAB_KEY = stringPreferencesKey("selected_tab")
    private val MAIN_GENRE_STATIONS_CACHE_KEY = stringPreferencesKey("main_genre_stations_cache")
    private val MAIN_GENRE_STATIONS_CACHE_TIME_KEY = longPreferencesKey("main_genre_stations_cache_time")
    private val MAIN_GENRE_STATIONS_PAGE_CACHE_KEY = stringPreferencesKey("main_genre_stations_page_cache")
    private val COUNTRY_GENRE_CACHE_KEY = stringPreferencesKey("country_genre_cache")
    private val COUNTRY_GENRE_CACHE_TIME_KEY = longPreferencesKey("country_genre_cache_time")
    private val COUNTRY_GENRE_LIST_KEY = stringPreferencesKey("country_genre_list")
    private val COUNTRY_ORDER_KEY = stringPreferencesKey("country_order")
    private val LOADED_COUNTRIES_KEY = stringPreferencesKey("loaded_countries")
    private val PRIVACY_POLICY_ACCEPTED_KEY = booleanPreferencesKey("privacy_policy_accepted")
    private val PRIVACY_POLICY_ACCEPTED_TIME_KEY = longPreferencesKey("privacy_policy_accepted_time")
    private val MEMORY_CHECK_TIME_KEY = longPreferencesKey("memory_check_time")
    private val MEMORY_USAGE_KEY = floatPreferencesKey("memory_usage")
    private val MEMORY_LOW_FLAG_KEY = booleanPreferencesKey("memory_low_flag")
    private val MEMORY_CRITICAL_FLAG_KEY = booleanPreferencesKey("memory_critical_flag")
    private val AUTO_SWITCH_HTTPS_KEY = booleanPreferencesKey("auto_switch_https")

    private val CACHE_DURATION = 5000L
    private val COUNTRY_STATIONS_VIEW_MODE_KEY = booleanPreferencesKey("country_stations_view_mode")

    private val gson = Gson()
    private val dataStore: DataStore<Preferences> = context.dataStore

    /**
     * The directory is created on first access only; later deletion by the system is not
     * re-checked.
     */
    private val cacheDir: File by lazy {
        File(context.cacheDir, "radio_cache").apply {
            if (!exists()) mkdirs()
        }
    }

    // Runs a suspending data-store operation synchronously on the calling thread.
    private fun <T> runDataStore(block: suspend () -> T): T = runBlocking { block() }

    fun savePrivacyPolicyAccepted(accepted: Boolean) {
        // Any failure is swallowed, so a failed write leaves the previous value in place and the
        // caller is not told.
        try {
            runDataStore {
                // Both keys are written in one edit, so the flag and its timestamp are committed
                // together or not at all.
                dataStore.edit { prefs ->
                    prefs[PRIVACY_POLICY_ACCEPTED_KEY] = accepted
                    // The timestamp is only set on acceptance; saving false keeps the earlier
                    // acceptance time in the store.
                    if (accepted) {
                        prefs[PRIVACY_POLICY_ACCEPTED_TIME_KEY] = System.currentTimeMillis()
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Failures are swallowed, as in the other save methods.
     */
    fun saveSelectedTab(tabName: String) {
        try {
            runDataStore {
                dataStore.edit { prefs -> prefs[SELECTED_TAB_KEY] = tabName }
            }
        } catch (e: Exception) {
        }
    }

    fun getSelectedTab(): String {
        // A missing key and a failed read both fall back to "FAVORITES".
        return try {
            runDataStore {
                // first() takes one snapshot of the stored values instead of observing later
                // changes.
                dataStore.data
                    .map { prefs -> prefs[SELECTED_TAB_KEY] ?: "FAVORITES" }
                    .first()
            }
        } catch (e: Exception) {
            "FAVORITES"
        }
    }

    /**
     * Failures are swallowed, as in the other save methods.
     */
    fun saveAutoSwitchHttps(enabled: Boolean) {
        try {
            runDataStore {
                dataStore.edit { prefs -> prefs[AUTO_SWITCH_HTTPS_KEY] = enabled }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * A missing key and a failed read both give false.
     */
    fun getAutoSwitchHttps(): Boolean {
        return try {
            runDataStore {
                dataStore.data
                    .map { prefs -> prefs[AUTO_SWITCH_HTTPS_KEY] ?: false }
                    .first()
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * A missing key and a failed read both give false, so a read error makes the policy look not
     * yet accepted.
     */
    fun isPrivacyPolicyAccepted(): Boolean {
        return try {
            runDataStore {
                dataStore.data
                    .map { prefs -> prefs[PRIVACY_POLICY_ACCEPTED_KEY] ?: false }
                    .first()
            }
        } catch (e: Exception) {
            false
        }
    }

}
