package com.raltaro.radio

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.raltaro.radio.data.RadioStation
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class StorageManager(private val context: Context) {
    private val gson = Gson()
    private val dataStore: DataStore<Preferences> = context.dataStore
    private var cachedGenresAll: List<GenreStations>? = null
    private var cachedGenresCountry: List<GenreStations>? = null
    private var cachedGenresTime = 0L
    /**
     * 30 minutes is 30 * 60 * 1000 = 1,800,000 ms.
     */
    private val CACHE_DURATION = 30 * 60 * 1000L

    // Утилита для отладки: читает текущее содержимое хранилища
    fun logAllKeys(tag: String) {
        try {
            runDataStore {
                val prefs = dataStore.data.first()
            }
        } catch (e: Exception) {
        }
    }

    // --- Методы для работы с кэшем жанров и страниц жанров ---
    
    /**
     * Проверяет, нужно ли очистить кэш из-за проблем с памятью
     */
    fun shouldClearCacheDueToMemory(): Boolean {
        // Either flag alone is enough to ask for a cache clear.
        val (_, isLowMemory, isCritical) = getMemoryState()
        return (isLowMemory || isCritical)
    }

    /**
     * Сохраняет станции для конкретного жанра и страницы в КЭШ.
     */
    fun saveMainGenreStationsPageCache(genre: String, page: Int, stations: List<RadioStation>) {
        try {
            // The genre is lowercased, so "Rock" and "rock" share one entry. For example, genre
            // "Rock" and page 2 give the key "main_genre_page_rock_2".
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
                // A stored empty list counts as a miss, so callers never get an empty list, only
                // null.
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
        // Read and parse errors are swallowed and also end as null.
        return null
    }

    private val MAIN_GENRE_STATIONS_CACHE_KEY = stringPreferencesKey("main_genre_stations")

    /**
     * Сохраняет станции для конкретного жанра в КЭШ.
     */
    fun saveMainGenreStationsCache(genre: String, stations: List<RadioStation>) {
        try {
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
            val json = gson.toJson(genres)
            // One file serves both modes, so the last save is what either mode reads back from
            // disk.
            val cacheFile = File(getCacheDir(), "genres_cache.json")
            cacheFile.writeText(json)
            // This timestamp comes from its own clock read, so it can differ slightly from
            // cachedGenresTime.
            File(getCacheDir(), "genres_cache_timestamp.txt").writeText(System.currentTimeMillis().toString())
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
            // The disk copy is returned without an age check and is not put back into memory, so
            // every miss rereads the file.
            val cacheFile = File(getCacheDir(), "genres_cache.json")
            if (cacheFile.exists()) {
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
        // This marks the miss time, and the window restarts for both modes.
        cachedGenresTime = now
        return null
    }

    // Получает время последнего сохранения кэша жанров
    fun getGenresCacheTimestamp(): Long {
        return try {
            val file = File(getCacheDir(), "genres_cache_timestamp.txt")
            if (file.exists()) {
                // Text that is not a number is read as 0, the same as a missing file.
                file.readText().toLongOrNull() ?: 0L
            } else 0L
        } catch (e: Exception) { 0L }
    }

    // Удаляет кэш жанров из файлов и памяти
    fun clearGenresCache() {
        try {
            File(getCacheDir(), "genres_cache.json").delete()
            File(getCacheDir(), "genres_cache_timestamp.txt").delete()
            cachedGenresAll = null
            cachedGenresCountry = null // Очищаем оба типа кэша в памяти
            // Resetting the time to zero also makes both memory entries count as expired.
            cachedGenresTime = 0L
        } catch (e: Exception) {}
    }

    // --- Методы для кэширования станций ПО СТРАНЕ ---
    fun saveCountryStationsCache(countryCode: String, stations: List<RadioStation>) {
        try {
            // The code is uppercased, so "de" and "DE" both map to "country_stations_DE".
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
                // As with the genre caches, an empty stored list is reported as null.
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
}
