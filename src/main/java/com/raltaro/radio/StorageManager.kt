/*
 * Stores the radio app's settings, playback state and several caches, mostly as entries in one
 * Preferences DataStore and partly as JSON files in a radio_cache folder under the app's cache
 * directory. Every read and write goes through runDataStore, which blocks the calling thread until
 * the DataStore operation finishes. Almost every method catches exceptions and falls back to a
 * fixed default such as false, an empty string, an empty list or null. Lists and stations are
 * turned into JSON strings with one shared Gson instance. Many entries use keys built at call time
 * from a base name plus a lowercased genre, an uppercased country code or a page number. The
 * global genre list also has an in-memory layer in front of its file, with one shared timestamp
 * and a 30-minute lifetime.
 */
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
import androidx.datastore.preferences.preferencesDataStore
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.raltaro.radio.data.RadioStation
import java.io.File
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking

/**
 * The preferencesDataStore delegate gives one DataStore per process for the file name
 * radio_settings, so every StorageManager built from any Context reads and writes the same stored
 * values.
 */
val Context.dataStore by preferencesDataStore("radio_settings")

/**
 * Each instance holds its own in-memory genre lists, while the DataStore entries and the files
 * under radio_cache are shared by all instances. Every public call blocks its thread on disk I/O
 * until the store or the file answers.
 */
class StorageManager(internal val context: Context) {

    private var cachedGenres: List<GenreStations>? = null
    // Holds the last genre list saved in any mode other than "country". getGenresCache returns it
    // only while cachedGenresTime is less than CACHE_DURATION old.
    private var cachedGenresAll: List<GenreStations>? = null
    // Holds the last genre list saved with mode "country". This list lives only in memory and is
    // never written to disk, so a new instance starts without it.
    private var cachedGenresCountry: List<GenreStations>? = null
    // One timestamp serves both in-memory lists, so a save in either mode also extends the other
    // list's lifetime. Example: an all-mode save at minute 0 and a country save at minute 25 keep
    // the all list servable from memory until minute 55.
    private var cachedGenresTime: Long = 0L

    internal val GENRES_CACHE_KEY = stringPreferencesKey("genres_cache")
    internal val GENRES_CACHE_ALL_KEY = stringPreferencesKey("genres_cache_all")
    internal val GENRES_CACHE_COUNTRY_KEY = stringPreferencesKey("genres_cache_country")
    internal val GENRES_CACHE_TIMESTAMP_KEY = longPreferencesKey("genres_cache_timestamp")
    internal val ACTIVE_GENRES_KEY = stringPreferencesKey("active_genres")
    internal val GENRE_ORDER_KEY = stringPreferencesKey("genre_order")
    internal val STATIONS_CACHE_KEY = stringPreferencesKey("stations_cache")
    // The companion's STATIONS_CACHE_TIME has the same name, and clearOldCache and clearAllCache
    // remove this entry through that key.
    internal val STATIONS_CACHE_TIME_KEY = longPreferencesKey("stations_cache_time")
    // The companion's RECENT_STATIONS has the same name, so clearAllCache removes the
    // recent-stations list stored under this key.
    internal val RECENT_STATIONS_KEY = stringPreferencesKey("recent_stations")
    internal val CURRENT_STATION_KEY = stringPreferencesKey("current_station")
    internal val IS_PLAYING_KEY = booleanPreferencesKey("is_playing")
    internal val THEME_MODE_KEY = stringPreferencesKey("theme_mode")
    internal val AUTO_START_KEY = booleanPreferencesKey("auto_start_station")
    internal val AUTO_SWITCH_KEY = booleanPreferencesKey("auto_switch_stations")
    internal val AUTO_SWITCH_INTERVAL_KEY = intPreferencesKey("auto_switch_interval")
    internal val ANNOUNCE_TIME_KEY = booleanPreferencesKey("announce_time")
    internal val BLACKLIST_KEY = stringPreferencesKey("blacklist_tracks")
    // This key and the next three share their names with the companion's LAST_SWITCH_TIME,
    // IS_TRACK_CHANGED, CURRENT_TRACK_NAME and AUTO_SWITCH_ACTIVE. Both sets therefore reach the
    // same four entries that saveAutoSwitchState writes.
    internal val LAST_SWITCH_TIME_KEY = longPreferencesKey("last_switch_time")
    internal val IS_TRACK_CHANGED_KEY = booleanPreferencesKey("is_track_changed")
    internal val CURRENT_TRACK_NAME_KEY = stringPreferencesKey("current_track_name")
    internal val AUTO_SWITCH_ACTIVE_KEY = booleanPreferencesKey("auto_switch_active")
    // This is a separate entry from current_track_name: saveCurrentTrack writes here, while
    // saveAutoSwitchState writes the current_track_name entry.
    internal val CURRENT_TRACK_KEY = stringPreferencesKey("current_track")
    internal val SHOW_PLAYER_KEY = booleanPreferencesKey("show_player")
    internal val SELECTED_LANGUAGE_KEY = stringPreferencesKey("selected_language")
    internal val SELECTED_GENRE_KEY = stringPreferencesKey("selected_genre")
    internal val GUEST_MODE_KEY = booleanPreferencesKey("guest_mode")
    internal val FAVORITE_SUB_GENRES_KEY = stringPreferencesKey("favorite_sub_genres")
    internal val COUNTRY_STATIONS_CACHE_KEY = stringPreferencesKey("country_stations_cache")
    internal val COUNTRY_STATIONS_CACHE_TIME_KEY = longPreferencesKey("country_stations_cache_time")
    internal val NAVIGATION_PLAYLIST_KEY = stringPreferencesKey("navigation_playlist")
    internal val NAVIGATION_SOURCE_KEY = stringPreferencesKey("navigation_source")
    internal val NAVIGATION_TITLE_KEY = stringPreferencesKey("navigation_title")
    internal val NAVIGATION_TIMESTAMP_KEY = longPreferencesKey("navigation_timestamp")
    internal val SELECTED_TAB_KEY = stringPreferencesKey("selected_tab")
    // Serves as a prefix. saveMainGenreStationsCache stores each genre under this name plus "_"
    // and the lowercased genre, for example main_genre_stations_cache_jazz.
    internal val MAIN_GENRE_STATIONS_CACHE_KEY = stringPreferencesKey("main_genre_stations_cache")
    internal val MAIN_GENRE_STATIONS_CACHE_TIME_KEY = longPreferencesKey("main_genre_stations_cache_time")
    internal val MAIN_GENRE_STATIONS_PAGE_CACHE_KEY = stringPreferencesKey("main_genre_stations_page_cache")
    // Prefix for per-country, per-genre station lists. saveCountryGenreCache appends
    // _<COUNTRY>_<genre>, and clearGenreCache removes every entry that has this prefix and ends in
    // the given genre.
    internal val COUNTRY_GENRE_CACHE_KEY = stringPreferencesKey("country_genre_cache")
    internal val COUNTRY_GENRE_CACHE_TIME_KEY = longPreferencesKey("country_genre_cache_time")
    // Prefix for per-genre country lists. saveCountryGenreList also writes a matching entry ending
    // in _time, and clearCountryGenreCache removes both through this prefix.
    internal val COUNTRY_GENRE_LIST_KEY = stringPreferencesKey("country_genre_list")
    // Prefix for the per-genre country orderings that saveCountryOrder writes, for example
    // country_order_rock.
    internal val COUNTRY_ORDER_KEY = stringPreferencesKey("country_order")
    // Prefix for the per-genre loaded-country lists that saveLoadedCountries writes, for example
    // loaded_countries_rock.
    internal val LOADED_COUNTRIES_KEY = stringPreferencesKey("loaded_countries")
    internal val PRIVACY_POLICY_ACCEPTED_KEY = booleanPreferencesKey("privacy_policy_accepted")
    // This entry is written only when acceptance is saved as true, so a later save of false keeps
    // the earlier acceptance time.
    internal val PRIVACY_POLICY_ACCEPTED_TIME_KEY = longPreferencesKey("privacy_policy_accepted_time")
    // saveMemoryState writes this time together with the three memory values. getMemoryState
    // ignores all of them once this time is more than five minutes old.
    internal val MEMORY_CHECK_TIME_KEY = longPreferencesKey("memory_check_time")
    internal val MEMORY_USAGE_KEY = floatPreferencesKey("memory_usage")
    internal val MEMORY_LOW_FLAG_KEY = booleanPreferencesKey("memory_low_flag")
    internal val MEMORY_CRITICAL_FLAG_KEY = booleanPreferencesKey("memory_critical_flag")
    internal val AUTO_SWITCH_HTTPS_KEY = booleanPreferencesKey("auto_switch_https")

    // True selects list view. getCountryStationsViewMode falls back to true when nothing has been
    // saved.
    internal val COUNTRY_STATIONS_VIEW_MODE_KEY = booleanPreferencesKey("country_stations_view_mode")

    // Serializes every JSON string kept in the store or in cache files. When reading back,
    // anonymous TypeToken subclasses supply the generic list types.
    internal val gson = Gson()
    private val dataStore: DataStore<Preferences> = context.dataStore

    // The value is created on first use, and the folder is created with it if missing.
    // clearAllCache recreates the folder itself because this lazy value is not evaluated again.
    private val cacheDir: File by lazy {
        File(context.cacheDir, "radio_cache").apply {
            if (!exists()) mkdirs()
        }
    }

    // Runs a suspending data-store operation synchronously on the calling thread.
    private fun <T> runDataStore(block: suspend () -> T): T = runBlocking { block() }

    fun savePrivacyPolicyAccepted(accepted: Boolean) {
        try {
            runDataStore {
                // The flag and its time are set inside one edit, so they are committed together or
                // not at all.
                dataStore.edit { prefs ->
                    prefs[PRIVACY_POLICY_ACCEPTED_KEY] = accepted
                    if (accepted) {
                        prefs[PRIVACY_POLICY_ACCEPTED_TIME_KEY] = System.currentTimeMillis()
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    // Stores the tab name exactly as given. getSelectedTab returns it unchanged and does not check
    // that it names an existing tab.
    fun saveSelectedTab(tabName: String) {
        try {
            runDataStore {
                dataStore.edit { prefs -> prefs[SELECTED_TAB_KEY] = tabName }
            }
        } catch (e: Exception) {
        }
    }

    // Falls back to "FAVORITES" both when no tab was saved and when the read fails.
    fun getSelectedTab(): String {
        return try {
            runDataStore {
                dataStore.data
                    .map { prefs -> prefs[SELECTED_TAB_KEY] ?: "FAVORITES" }
                    .first()
            }
        } catch (e: Exception) {
            "FAVORITES"
        }
    }

    fun saveAutoSwitchHttps(enabled: Boolean) {
        try {
            runDataStore {
                dataStore.edit { prefs -> prefs[AUTO_SWITCH_HTTPS_KEY] = enabled }
            }
        } catch (e: Exception) {
        }
    }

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

    // A missing flag counts as not accepted, so a fresh install and a failed read both give false.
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


    // Returns 0L when acceptance was never saved as true or when the read fails.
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
        try {
            val genreLower = genre.lowercase()
            val key = LOADED_COUNTRIES_KEY
            // Genre "Rock" becomes loaded_countries_rock. Lowercasing makes "ROCK" and "rock"
            // share one entry.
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

    // Reads the list that saveLoadedCountries stored for the same genre. A missing entry,
    // unparsable JSON and a saved empty list all come back as null, so callers cannot tell these
    // cases apart.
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

    // Saves one country ordering per genre under country_order_<genre>. The list is stored as
    // given, duplicates included, and replaces any earlier ordering.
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

    // Follows the same null rules as getLoadedCountries: a missing, empty or unreadable ordering
    // gives null.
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

    fun saveCountryGenreCache(countryCode: String, genre: String, stations: List<RadioStation>) {
        try {
            val countryUpper = countryCode.uppercase()
            val genreLower = genre.lowercase()
            val key = COUNTRY_GENRE_CACHE_KEY
            // The country code is uppercased and the genre lowercased, so ("us", "Rock") is stored
            // as country_genre_cache_US_rock.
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

    // This method has no try block, so a failing store read or malformed JSON reaches the caller
    // as an exception. A saved empty list comes back as an empty list, not as null.
    fun getCountryGenreCache(countryCode: String, genre: String): List<RadioStation>? {
        val countryUpper = countryCode.uppercase()
        val genreLower = genre.lowercase()
        // The literal prefix equals the name of COUNTRY_GENRE_CACHE_KEY, so this reads the entry
        // that saveCountryGenreCache builds for the same country and genre pair.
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

    // A failed write is dropped, so the previous mode stays in effect, or the default true if
    // nothing was saved.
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



    // ===== COUNTRY GENRE =====

    fun getCountryGenreCacheTime(genre: String): Long {
        return try {
            runDataStore {
                dataStore.data.map {
                    // Reads the _time entry that saveCountryGenreList writes beside the list.
                    // Returns 0L if that genre's list was never saved or the read fails.
                    it[longPreferencesKey("${COUNTRY_GENRE_LIST_KEY}_${genre.lowercase()}_time")] ?: 0L
                }.first()
            }
        } catch (e: Exception) {
            0L
        }
    }

    fun clearGenreCache(genre: String) {
        try {
            // Builds the folder path directly instead of using the lazy cacheDir, so the folder is
            // not created here. If the folder is missing, listFiles returns null and the loop is
            // skipped.
            val cacheDir = File(context.cacheDir, "radio_cache")
            cacheDir.listFiles()?.forEach { file ->
                if (file.name.contains(genre.lowercase(), ignoreCase = true)) {
                    file.delete()
                }
            }

            runDataStore {
                // For genre rock this removes country_genre_cache_US_rock,
                // country_genre_cache_DE_rock and the same entry for every other country code in
                // one edit.
                dataStore.edit { prefs ->
                    prefs.asMap()
                        .filterKeys { it.name.startsWith("${COUNTRY_GENRE_CACHE_KEY}_") && it.name.endsWith("_${genre.lowercase()}") }
                        .keys.forEach { prefs.remove(it) }
                }
            }
        } catch (e: Exception) {}
    }

    // The list and its save time go into one edit, under country_genre_list_<genre> and
    // country_genre_list_<genre>_time.
    fun saveCountryGenreList(genre: String, countries: List<String>) {
        try {
            val cacheKey = "${COUNTRY_GENRE_LIST_KEY}_${genre.lowercase()}"
            val jsonStr = gson.toJson(countries)

            runDataStore {
                dataStore.edit { prefs ->
                    prefs[stringPreferencesKey(cacheKey)] = jsonStr
                    prefs[longPreferencesKey("${cacheKey}_time")] = System.currentTimeMillis()
                }
            }
        } catch (e: Exception) {}
    }

    // A missing entry, a parse failure and a saved empty list all give null.
    fun getCountryGenreList(genre: String): List<String>? {
        return try {
            val cacheKey = "${COUNTRY_GENRE_LIST_KEY}_${genre.lowercase()}"
            val jsonStr = runDataStore {
                dataStore.data.map { it[stringPreferencesKey(cacheKey)] ?: "" }.first()
            }

            if (jsonStr.isNotEmpty()) {
                val type = object : TypeToken<List<String>>() {}.type
                val countries: List<String> = gson.fromJson(jsonStr, type)
                return if (countries.isNotEmpty()) countries else null
            }
            null
        } catch (e: Exception) {
            null
        }
    }

    fun clearCountryGenreCache() {
        try {
            runDataStore {
                // Matches the prefix plus "_". This removes every genre's list together with its
                // _time entry. It does not remove country_genre_cache_ entries, whose names start
                // differently.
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
                // Keys rebuilt from the stored names equal the MEMORY keys, so these writes land
                // on the same entries that getMemoryState reads. The check time is stamped in the
                // same edit.
                dataStore.edit { prefs ->
                    prefs[floatPreferencesKey(MEMORY_USAGE_KEY.name)] = usedMB
                    prefs[booleanPreferencesKey(MEMORY_LOW_FLAG_KEY.name)] = isLow
                    prefs[booleanPreferencesKey(MEMORY_CRITICAL_FLAG_KEY.name)] = isCritical
                    prefs[longPreferencesKey(MEMORY_CHECK_TIME_KEY.name)] = System.currentTimeMillis()
                }
            }
        } catch (e: Exception) {}
    }

    fun getMemoryState(): Triple<Float, Boolean, Boolean> {
        return try {
            // The check time is read first. If no state was ever saved, it is 0L, the age is very
            // large, and the defaults come back. Example: a state saved 6 minutes ago is 360000 ms
            // old, above the 300000 ms limit, so it reads as Triple(0f, false, false).
            val time = runDataStore {
                dataStore.data.map { it[longPreferencesKey(MEMORY_CHECK_TIME_KEY.name)] ?: 0L }.first()
            }
            // A stored state older than five minutes counts as unknown
            if (System.currentTimeMillis() - time > 5 * 60 * 1000) return Triple(0f, false, false)

            // Each of the three values comes from its own read of the store rather than from one
            // snapshot.
            val mb = runDataStore {
                dataStore.data.map { it[floatPreferencesKey(MEMORY_USAGE_KEY.name)] ?: 0f }.first()
            }
            val low = runDataStore {
                dataStore.data.map { it[booleanPreferencesKey(MEMORY_LOW_FLAG_KEY.name)] ?: false }.first()
            }
            val critical = runDataStore {
                dataStore.data.map { it[booleanPreferencesKey(MEMORY_CRITICAL_FLAG_KEY.name)] ?: false }.first()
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

    // Lifetime of the in-memory genre lists: 30 × 60 × 1000 = 1,800,000 ms.
    private val CACHE_DURATION = 30 * 60 * 1000L

    // --- Методы для работы с кэшем жанров и страниц жанров ---
    
    /**
     * Проверяет, нужно ли очистить кэш из-за проблем с памятью
     */
    fun shouldClearCacheDueToMemory(): Boolean {
        // Only a state saved within the last five minutes can make this true. A stale or missing
        // state reads as neither low nor critical.
        val (_, isLowMemory, isCritical) = getMemoryState()
        return (isLowMemory || isCritical)
    }

    /**
     * Сохраняет станции для конкретного жанра и страницы в КЭШ.
     */
    fun saveMainGenreStationsPageCache(genre: String, page: Int, stations: List<RadioStation>) {
        try {
            // Genre "Jazz" page 2 is stored as main_genre_page_jazz_2, so each page is a separate
            // entry that replaces only itself.
            val key = stringPreferencesKey("main_genre_page_${genre.lowercase()}_$page") // Персистентный ключ для страницы
            val json = gson.toJson(stations)
            runDataStore {
                dataStore.edit { prefs -> prefs[key] = json }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Получает станции для конкретного жанра и страницы из КЭШа.
     */
    fun getMainGenreStationsPageCache(genre: String, page: Int): List<RadioStation>? {
        // Null covers a missing page, a saved empty page and any read or parse failure.
        try {
            val key = stringPreferencesKey("main_genre_page_${genre.lowercase()}_$page") // Персистентный ключ для страницы
            val json: String? = runDataStore {
                dataStore.data.map { prefs ->
                    prefs[key]
                }.first()
            }
            return if (!json.isNullOrEmpty()) {
                val type = object : TypeToken<List<RadioStation>>() {}.type
                val stations = gson.fromJson<List<RadioStation>>(json, type)
                if (stations.isNotEmpty()) {
                    stations
                } else {
                    null
                }
            } else {
                null
            }
        } catch (e: Exception) {
        }
        return null
    }


    /**
     * Сохраняет станции для конкретного жанра в КЭШ.
     */
    fun saveMainGenreStationsCache(genre: String, stations: List<RadioStation>) {
        try {
            // Genre "Jazz" becomes main_genre_stations_cache_jazz. Every save replaces the whole
            // list for that genre.
            val key = stringPreferencesKey("${MAIN_GENRE_STATIONS_CACHE_KEY}_${genre.lowercase()}") // Персистентный ключ для жанра
            val json = gson.toJson(stations)
            runDataStore {
                dataStore.edit { prefs -> prefs[key] = json }
            }
        } catch (e: Exception) {
        }
    }
    
    /**
     * Получает станции для конкретного жанра из КЭШа.
     */
    fun getMainGenreStationsCache(genre: String): List<RadioStation>? {
        // Null covers a missing entry, a saved empty list and any read or parse failure.
        try {
            val key = stringPreferencesKey("${MAIN_GENRE_STATIONS_CACHE_KEY}_${genre.lowercase()}") // Персистентный ключ для жанра
            val json: String? = runDataStore {
                dataStore.data.map { prefs ->
                    prefs[key]
                }.first()
            }
            return if (!json.isNullOrEmpty()) {
                val type = object : TypeToken<List<RadioStation>>() {}.type
                val stations = gson.fromJson<List<RadioStation>>(json, type)
                if (stations.isNotEmpty()) {
                    stations
                } else {
                    null
                }
            } else {
                null
            }
        } catch (e: Exception) {
        }
        return null
    }

    // --- Методы для работы с глобальным кэшем жанров ---
    // Используем отдельный файловый кэш и переменные памяти

    // Сохраняет список жанров в файловый кэш
    fun saveGenresCache(genres: List<GenreStations>, mode: String = "all") {
        try {
            // Only the all-mode list goes to disk; a country list stays in memory, so a save in
            // country mode does not replace what the all mode reads back from disk.
            if (mode != "country") {
                val json = gson.toJson(genres)
                val cacheFile = File(cacheDir, "genres_cache.json")
                cacheFile.writeText(json)
                // getGenresCacheTimestamp reads this file. A country-mode save leaves it
                // unchanged.
                File(cacheDir, "genres_cache_timestamp.txt").writeText(System.currentTimeMillis().toString())
            }
            // This line is reached only after the file writes succeed. In all mode, a failed write
            // skips both the memory update and the new time.
            if (mode == "country") {
                cachedGenresCountry = genres
            } else {
                cachedGenresAll = genres
            }
            cachedGenresTime = System.currentTimeMillis()
        } catch (e: Exception) {
        }
    }

    // Получает список жанров из памяти или файлового кэша
    fun getGenresCache(mode: String = "all"): List<GenreStations>? {
        // Lookup order is memory first, then the file, and the file is used only for the default
        // mode. A memory hit must be younger than CACHE_DURATION. Example: a list saved 31 minutes
        // ago is 1,860,000 ms old, above 1,800,000 ms, so the file is read instead.
        val now = System.currentTimeMillis()
        // Проверяем во внутренних переменных памяти
        if (mode == "country" && cachedGenresCountry != null && now - cachedGenresTime < CACHE_DURATION) {
            return cachedGenresCountry
        }
        if (mode != "country" && cachedGenresAll != null && now - cachedGenresTime < CACHE_DURATION) {
            return cachedGenresAll
        }
        // Если в памяти не нашли, читаем из файлового кэша
        try {
            val cacheFile = File(cacheDir, "genres_cache.json")
            // A country request always takes the else branch after a memory miss and returns null,
            // because no country list is kept on disk. A list read from the file is returned
            // without being stored in memory, so later calls keep reading the file until the next
            // save.
            if (mode != "country" && cacheFile.exists()) {
                val json = cacheFile.readText()
                if (json.isNotEmpty()) {
                    val type = object : TypeToken<List<GenreStations>>() {}.type
                    val genres = gson.fromJson<List<GenreStations>>(json, type)
                    if (genres.isNotEmpty()) {
                        return genres
                    }
                }
            } else {
                // Файла кэша нет: память не трогаем
                return null
            }
        } catch (e: Exception) {
        }
        // Если ничего не нашли, обнуляем в памяти
        if (mode == "country") cachedGenresCountry = null else cachedGenresAll = null
        // This marks the miss time once neither mode holds a list in memory.
        if (cachedGenresCountry == null && cachedGenresAll == null) cachedGenresTime = now
        // Only an all-mode call reaches the reset lines above. That happens when the file exists
        // but is empty, parses to an empty list or fails to read.
        return null
    }

    // Получает время последнего сохранения кэша жанров
    fun getGenresCacheTimestamp(): Long {
        // Reads the time written by the last all-mode saveGenresCache. A missing file or text that
        // is not a number gives 0L.
        return try {
            val file = File(cacheDir, "genres_cache_timestamp.txt")
            if (file.exists()) {
                file.readText().toLongOrNull() ?: 0L
            } else 0L
        } catch (e: Exception) { 0L }
    }

    // Удаляет кэш жанров из файлов и памяти
    fun clearGenresCache() {
        // Clears both files and both memory lists, so getGenresCache finds nothing until
        // saveGenresCache runs again.
        try {
            File(cacheDir, "genres_cache.json").delete()
            File(cacheDir, "genres_cache_timestamp.txt").delete()
            cachedGenresAll = null
            cachedGenresCountry = null // Очищаем оба типа кэша в памяти
            cachedGenresTime = 0L
        } catch (e: Exception) {}
    }

    // --- Методы для кэширования станций ПО СТРАНЕ ---
    fun saveCountryStationsCache(countryCode: String, stations: List<RadioStation>) {
        try {
            // Country code "us" becomes country_stations_US. The new list replaces any earlier one
            // for that country.
            val key = stringPreferencesKey("country_stations_${countryCode.uppercase()}") // Используем countryCode как часть ключа
            val json = gson.toJson(stations)
            runDataStore {
                dataStore.edit { prefs ->
                    prefs[key] = json
                }
            }
        } catch (e: Exception) {
        }
    }

    // Null covers a missing entry, a saved empty list and any read or parse failure.
    fun getCountryStationsCache(countryCode: String): List<RadioStation>? {
        try {
            val key = stringPreferencesKey("country_stations_${countryCode.uppercase()}")
            val jsonString = runDataStore {
                dataStore.data.map { prefs ->
                    prefs[key]
                }.first()
            }
            return if (!jsonString.isNullOrEmpty()) {
                val type = object : TypeToken<List<RadioStation>>() {}.type
                val stations = gson.fromJson<List<RadioStation>>(jsonString, type)
                if (stations.isNotEmpty()) {
                    stations
                } else {
                    null
                }
            } else null
        } catch (e: Exception) {
        }
        return null
    }

    fun saveActiveGenres(genres: List<String>) {
        try {
            val json = gson.toJson(genres)
            runDataStore {
                dataStore.edit { prefs -> prefs[ACTIVE_GENRES_KEY] = json }
            }
        } catch (_: Exception) {}
    }

    // A missing entry reads as an empty string and gives an empty list. A parse failure also gives
    // an empty list.
    fun getActiveGenres(): List<String> {
        return try {
            val json = runDataStore {
                dataStore.data.map { prefs -> prefs[ACTIVE_GENRES_KEY].orEmpty() }.first()
            }
            if (json.isNotEmpty()) {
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
        // This cache is kept as a file rather than in DataStore. The separate time file is what
        // clearOldCache checks against its one-day limit.
        try {
            val json = gson.toJson(stations)
            val file = File(cacheDir, "stations_cache.json")
            file.writeText(json)
            File(cacheDir, "stations_cache_time.txt").writeText(System.currentTimeMillis().toString())
        } catch (_: Exception) {}
    }

    // Null covers a missing file, empty text, a parsed empty list and any read or parse failure.
    fun getStationsCache(): List<RadioStation>? {
        return try {
            val file = File(cacheDir, "stations_cache.json")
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

    // Replaces the whole list. clearOldCache later trims it to its first 20 entries.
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

    // A null station is saved as an empty string, which getCurrentStation reads back as null.
    fun saveCurrentStation(station: RadioStation?) {
        try {
            val json = if (station != null) gson.toJson(station) else ""
            runDataStore {
                dataStore.edit { prefs -> prefs[CURRENT_STATION_KEY] = json }
            }
        } catch (_: Exception) {}
    }

    // Returns null when the entry is unset, was cleared with a null station, or cannot be parsed.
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

    fun getCurrentTrack(): String {
        return try {
            runDataStore { dataStore.data.map { it[CURRENT_TRACK_KEY] ?: "" }.first() }
        } catch (e: Exception) {
            ""
        }
    }

    fun saveShowPlayer(show: Boolean) {
        try {
            runDataStore { dataStore.edit { it[SHOW_PLAYER_KEY] = show } }
        } catch (e: Exception) {}
    }

    fun shouldShowPlayer(): Boolean {
        return try {
            runDataStore { dataStore.data.map { it[SHOW_PLAYER_KEY] ?: false }.first() }
        } catch (e: Exception) {
            false
        }
    }

    // Defaults to "dark" when no mode was saved or the read fails.
    fun getThemeMode(): String {
        return try {
            runDataStore { dataStore.data.map { it[THEME_MODE_KEY] ?: "dark" }.first() }
        } catch (e: Exception) {
            "dark"
        }
    }

    fun saveThemeMode(mode: String) {
        try {
            runDataStore { dataStore.edit { it[THEME_MODE_KEY] = mode } }
        } catch (e: Exception) {}
    }

    fun isAutoStart(): Boolean {
        return try {
            runDataStore { dataStore.data.map { it[AUTO_START_KEY] ?: false }.first() }
        } catch (e: Exception) {
            false
        }
    }

    fun saveAutoStart(enabled: Boolean) {
        try {
            runDataStore { dataStore.edit { it[AUTO_START_KEY] = enabled } }
        } catch (e: Exception) {}
    }

    fun isAutoSwitch(): Boolean {
        return try {
            runDataStore { dataStore.data.map { it[AUTO_SWITCH_KEY] ?: false }.first() }
        } catch (e: Exception) {
            false
        }
    }

    fun saveAutoSwitch(enabled: Boolean) {
        try {
            runDataStore { dataStore.edit { it[AUTO_SWITCH_KEY] = enabled } }
        } catch (e: Exception) {}
    }

    // Returns 30 when no interval was saved. The value is stored and returned as given, with no
    // range check.
    fun getAutoSwitchInterval(): Int {
        return try {
            runDataStore { dataStore.data.map { it[AUTO_SWITCH_INTERVAL_KEY] ?: 30 }.first() }
        } catch (e: Exception) {
            30
        }
    }

    fun saveAutoSwitchInterval(interval: Int) {
        try {
            runDataStore { dataStore.edit { it[AUTO_SWITCH_INTERVAL_KEY] = interval } }
        } catch (e: Exception) {}
    }

    fun isAnnounceTime(): Boolean {
        return try {
            runDataStore { dataStore.data.map { it[ANNOUNCE_TIME_KEY] ?: false }.first() }
        } catch (e: Exception) {
            false
        }
    }

    // These keys reuse names of instance keys, and a DataStore key with the same name reaches the
    // same stored value. LAST_STATION and CACHED_STATIONS are referenced in this class only by
    // clearAllCache, which removes them.
    companion object {
        private val STATIONS_CACHE_TIME = longPreferencesKey("stations_cache_time")
        private val LAST_SWITCH_TIME = longPreferencesKey("last_switch_time")
        private val IS_TRACK_CHANGED = booleanPreferencesKey("is_track_changed")
        private val CURRENT_TRACK_NAME = stringPreferencesKey("current_track_name")
        private val AUTO_SWITCH_ACTIVE = booleanPreferencesKey("auto_switch_active")
        private val RECENT_STATIONS = stringPreferencesKey("recent_stations")
        private val LAST_STATION = stringPreferencesKey("last_station")
        private val CACHED_STATIONS = stringPreferencesKey("cached_stations")
    }


    fun saveAnnounceTime(enabled: Boolean) {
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
            // Returns the list in stored order. An unset entry or a parse failure gives an empty
            // list.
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
                // All four values go into one edit, so readers see them change together.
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
                // With no saved time, the current time is returned, so the time since the last
                // switch reads as about zero.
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
            // 24 × 60 × 60 × 1000 = 86,400,000 ms. It is computed as an Int, which fits.
            val oneDayAgo = System.currentTimeMillis() - (24 * 60 * 60 * 1000)
            val timeFile = File(cacheDir, "stations_cache_time.txt")
            // A missing time file or text that is not a number gives 0L. That value is always
            // older than a day, so the stations cache files are deleted.
            val cacheTime = if (timeFile.exists()) timeFile.readText().toLongOrNull() ?: 0L else 0L
            if (cacheTime < oneDayAgo) {
                File(cacheDir, "stations_cache.json").delete()
                timeFile.delete()
                runDataStore {
                    // The stored timestamp key is removed too. A missing time reads as 0L, so every
                    // later check also treats the cache as older than a day.
                    dataStore.edit { prefs -> prefs.remove(STATIONS_CACHE_TIME) }
                }
            }
            // Trimming runs whether or not the cache expired. take(20) keeps the first 20 entries
            // in stored order, so 25 saved stations become the first 20.
            val recentList = getRecentStations()
            if (recentList.size > 20) {
                saveRecentStations(recentList.take(20))
            }
        } catch (e: Exception) {}
    }

    fun clearAllCache() {
        try {
            // Removes every file under radio_cache, including the genres and stations caches.
            // mkdirs then restores the empty folder for later writes.
            cacheDir.deleteRecursively()
            cacheDir.mkdirs()

            cachedGenres = null
            // With the time at 0, cachedGenresAll and cachedGenresCountry count as expired and are
            // no longer served from memory.
            cachedGenresTime = 0L

            runDataStore {
                // Removes recent stations, the stations cache time and two other entries through
                // companion keys. Settings such as theme, language and auto-switch are kept.
                dataStore.edit { prefs ->
                    prefs.remove(RECENT_STATIONS)
                    prefs.remove(LAST_STATION)
                    prefs.remove(CACHED_STATIONS)
                    prefs.remove(STATIONS_CACHE_TIME)
                }
            }
        } catch (e: Exception) {}
    }



    // Defaults to "system" when no language was saved or the read fails.
    fun getSelectedLanguage(): String {
        return try {
            runDataStore {
                dataStore.data.map { preferences ->
                    preferences[SELECTED_LANGUAGE_KEY] ?: "system"
                }.first()
            }
        } catch (e: Exception) {
            "system"
        }
    }

    fun saveSelectedGenre(genre: String) {
        try {
            runDataStore {
                dataStore.edit { preferences ->
                    preferences[SELECTED_GENRE_KEY] = genre
                }
            }
        } catch (e: Exception) {
        }
    }

    // Defaults to "All" when no genre was saved or the read fails.
    fun getSelectedGenre(): String {
        return try {
            runDataStore {
                dataStore.data.map { preferences ->
                    preferences[SELECTED_GENRE_KEY] ?: "All"
                }.first()
            }
        } catch (e: Exception) {
            "All"
        }
    }

    fun saveGenreOrder(order: List<String>) {
        try {
            val json = gson.toJson(order)
            runDataStore {
                dataStore.edit { preferences ->
                    preferences[GENRE_ORDER_KEY] = json
                }
            }
        } catch (e: Exception) {
        }
    }

    fun getGenreOrder(): List<String> {
        return try {
            val json = runDataStore {
                dataStore.data.map { preferences ->
                    preferences[GENRE_ORDER_KEY] ?: ""
                }.first()
            }
            if (json.isNotEmpty()) {
                val type = object : TypeToken<List<String>>() {}.type
                // If the stored text parses to null, !! throws, and the catch turns that into an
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
                    preferences[SELECTED_LANGUAGE_KEY] = language
                }
            }
        } catch (e: Exception) {
        }
    }

    fun saveGuestMode(enabled: Boolean) {
        try {
            runDataStore {
                dataStore.edit { preferences ->
                    preferences[GUEST_MODE_KEY] = enabled
                }
            }
        } catch (e: Exception) {
        }
    }

    fun getGuestMode(): Boolean {
        return try {
            runDataStore {
                dataStore.data.map { preferences ->
                    preferences[GUEST_MODE_KEY] ?: false
                }.first()
            }
        } catch (e: Exception) {
            false
        }
    }

    fun saveFavoriteSubGenres(subGenres: List<String>) {
        try {
            val json = gson.toJson(subGenres)
            runDataStore {
                dataStore.edit { preferences ->
                    preferences[FAVORITE_SUB_GENRES_KEY] = json
                }
            }
        } catch (e: Exception) {
        }
    }

    // Handles null the same way as getGenreOrder: text that parses to null ends in the catch and
    // gives an empty list.
    fun getFavoriteSubGenres(): List<String> {
        return try {
            val json = runDataStore {
                dataStore.data.map { preferences ->
                    preferences[FAVORITE_SUB_GENRES_KEY] ?: ""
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
            // Country "us" page 1 is saved as country_stations_page_US_1, one entry per page.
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



    /**
     * Get cached country stations for a specific page
     */
    fun getCountryStationsPageCache(countryCode: String, page: Int): List<RadioStation>? {
        // Null covers a missing page, a saved empty page and any read or parse failure.
        try {
            val cacheKey = "country_stations_page_${countryCode.uppercase(Locale.ROOT)}_$page"
            val jsonString = runDataStore {
                dataStore.data.map { preferences ->
                    preferences[stringPreferencesKey(cacheKey)] ?: ""
                }.first()
            }
            if (jsonString.isNotEmpty()) {
                // Gson type token for List<RadioStation>
                val type = object : TypeToken<List<RadioStation>>() {}.type
                val stations: List<RadioStation> = gson.fromJson(jsonString, type)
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
                // The timestamp is written with the data in one edit. getNavigationPlaylist uses
                // it to expire the whole set at once.
                dataStore.edit { preferences ->
                    preferences[NAVIGATION_PLAYLIST_KEY] = jsonStations
                    preferences[NAVIGATION_SOURCE_KEY] = source
                    preferences[NAVIGATION_TIMESTAMP_KEY] = System.currentTimeMillis()
                    preferences[NAVIGATION_TITLE_KEY] = title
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
            // A missing timestamp is 0L, so the age exceeds an hour and null comes back. Example:
            // data saved 61 minutes ago is 3,660,000 ms old, above 3,600,000, so the result is
            // null.
            val timestamp = runDataStore {
                dataStore.data.map { preferences ->
                    preferences[NAVIGATION_TIMESTAMP_KEY] ?: 0L
                }.first()
            }
            val ageMs = System.currentTimeMillis() - timestamp

            // Cache expires after 1 hour
            if (ageMs > 3600000L) return null

            val jsonStations = runDataStore {
                dataStore.data.map { preferences ->
                    preferences[NAVIGATION_PLAYLIST_KEY] ?: ""
                }.first()
            }
            // Source and title fall back to empty strings. Only the station list decides whether
            // any data is returned.
            val source = runDataStore {
                dataStore.data.map { preferences ->
                    preferences[NAVIGATION_SOURCE_KEY] ?: ""
                }.first()
            }
            val title = runDataStore {
                dataStore.data.map { preferences ->
                    preferences[NAVIGATION_TITLE_KEY] ?: ""
                }.first()
            }

            // A saved empty list also gives null, even when source and title are set.
            return if (jsonStations.isNotEmpty()) {
                val type = object : TypeToken<List<RadioStation>>() {}.type
                val stations: List<RadioStation> = gson.fromJson(jsonStations, type)
                if (stations.isNotEmpty()) {
                    NavigationPlaylistData(stations, source, title)
                } else null
            } else null
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Clear navigation playlist cache
     */
    fun clearNavigationPlaylist() {
        try {
            runDataStore {
                // All four entries are removed together, so a later getNavigationPlaylist sees a
                // timestamp of 0L and returns null.
                dataStore.edit { preferences ->
                    preferences.remove(NAVIGATION_PLAYLIST_KEY)
                    preferences.remove(NAVIGATION_SOURCE_KEY)
                    preferences.remove(NAVIGATION_TIMESTAMP_KEY)
                    preferences.remove(NAVIGATION_TITLE_KEY)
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
