/*
 * Fetches radio station lists, genre trees and country summaries from the stations server,
 * unpacking each downloaded archive with ZipDecryptor and parsing the JSON with Gson. Public
 * getters build a cache key and a server path from the genre, country and offset, then look in a
 * store before calling a fetch helper on the IO dispatcher. Most getters use an in-memory map that
 * expires after five minutes; the sub-genre getters use JSON files under the app cache directory
 * instead. The fetch helpers receive the cache key, and some receive this instance, so they can
 * fill those stores. Several getters catch failures and return an empty result or null, while
 * getCountryGenres throws and getCountryStations wraps that in a Result.
 */
package com.raltaro.radio

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.raltaro.radio.data.RadioStation
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * context supplies the cache directory for file caching and builds the StorageManager used for the
 * persistent first-page store.
 */
class MyServerApi(internal val context: Context) {

    /**
     * Internal, so module code such as the fetch helpers that receive this instance can reach it.
     */
    internal val gson: Gson = Gson()

    /**
     * Every request passes through ServerUrlInterceptor. A call that stalls past ten seconds while
     * connecting, reading or writing throws, and the callers' try blocks turn that into an empty
     * result or null.
     */
    internal val client: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(ServerUrlInterceptor)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * Built on first use, which happens only in the fallback of getStationsByCountryAndGenre.
     */
    private val firebaseApi: FirebaseRadioApi by lazy { FirebaseRadioApi(context) }

    /**
     * Every field has a default, so Kotlin generates a no-argument constructor that Gson can use,
     * and fields missing from the JSON keep their defaults. A null nextOffset makes
     * getAllStationsForGenre step by offset plus limit.
     */
    data class GenreResponse(
        val genre: String = "",
        val total: Int = 0,
        val offset: Int = 0,
        val limit: Int = 0,
        val hasMore: Boolean = false,
        val nextOffset: Int? = null,
        val generated: String = "",
        val filter: Filter? = null,
        val stations: List<RadioStation>? = null
    ) {
        data class Filter(
            val type: String = "",
            val value: String = ""
        )
    }

    /**
     * timestamp is the System.currentTimeMillis value at the time of saving, and getFromCache
     * compares it with CACHE_TTL. The other fields let a cached page be rebuilt as a
     * GenreResponse.
     */
    data class CacheEntry(
        val stations: List<RadioStation>,
        val timestamp: Long,
        val total: Int,
        val hasMore: Boolean,
        val nextOffset: Int?
    )

    /**
     * Shared by every call on this instance. Keys begin with "country_" or "country_full_", or use
     * the pipe-joined form from buildCacheKey, so each getter reads only its own entries.
     */
    private val stationsCache = mutableMapOf<String, CacheEntry>()
    /**
     * 300000 ms is five minutes. An entry saved at time t is served until t + 300000 and is
     * removed on the first read after that.
     */
    private val CACHE_TTL = 300000L

    // ========== МЕТОДЫ С ИЕРАРХИЕЙ СТАНЦИЙ ==========

    suspend fun getGenresTree(): Map<String, List<String>> = withContext(Dispatchers.IO) {
        // The body is read fully into bytes before the response is closed. A failed status, a null
        // body, an archive that cannot be read or any exception all give an empty map.
        val url = "https://stations.example/app/index/genres-tree.json.zip"
        try {
            val response = client.newCall(Request.Builder().url(url).build()).execute()
            if (response.isSuccessful) {
                response.body?.bytes()?.let { bytes ->
                    response.close()
                    val jsonString = ZipDecryptor.extractZipToString(bytes) ?: return@withContext emptyMap()
                    val typeToken = object : TypeToken<Map<String, List<String>>>() {}
                    gson.fromJson<Map<String, List<String>>>(jsonString, typeToken.type)
                } ?: emptyMap()
            } else {
                response.close()
                emptyMap()
            }
        } catch (e: Exception) {
            emptyMap()
        }
    }

    suspend fun getStationsBySubGenre(
        mainGenre: String,
        subGenre: String,
        offset: Int = 0,
        limit: Int = 20
    ): List<RadioStation> {
        // Only the file cache is checked here. A cached empty list counts as a miss, so the server
        // is asked again.
        val cacheKey = "subgenre_${mainGenre}_${subGenre}_${offset}"
        val cachedStations = loadStationsFromCache(cacheKey)
        if (cachedStations != null && cachedStations.isNotEmpty()) return cachedStations
        return withContext(Dispatchers.IO) {
            // subGenre is passed before mainGenre, the reverse of this method's own parameter
            // order.
            fetchStationsBySubGenre(subGenre, mainGenre, offset, cacheKey)
        }
    }

    suspend fun getStationsByCountrySubGenre(
        countryCode: String,
        subGenre: String,
        offset: Int = 0,
        limit: Int = 20
    ): List<RadioStation> {
        // The key and the URL use the same normalised segments. For example, "de", "Classic Rock"
        // and offset 20 give the key "country_DE_classic-rock_20" and the path segment
        // "DE/classic-rock/all/20".
        val cacheKey = "country_${countryCode.uppercase()}_${subGenre.lowercase().replace(" ", "-")}_$offset"
        val cachedStations = loadStationsFromCache(cacheKey)
        if (cachedStations != null && cachedStations.isNotEmpty()) return cachedStations
        val url = "https://stations.example/app/country/${countryCode.uppercase()}/${subGenre.lowercase().replace(" ", "-")}/all/$offset.json.zip"
        return try {
            withContext(Dispatchers.IO) {
                fetchStationsByCountrySubGenre(url, countryCode, subGenre, cacheKey)
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    // ========== ИЕРАРХИЧЕСКИЕ МЕТОДЫ ==========

    suspend fun getStationsByGenreFull(
        genre: String,
        offset: Int = 0,
        limit: Int = 20,
        bitrate: Int = 0,
        language: String = "all"
    ): GenreResponse? = fetchStationsByGenreInternal(genre, offset, limit, bitrate, language)

    suspend fun getAllStationsForGenre(
        genre: String,
        limit: Int = 100,
        bitrate: Int = 0,
        language: String = "all"
    ): List<RadioStation> {
        val allStations = mutableListOf<RadioStation>()
        var offset = 0

        // The loop stops on a null response, when hasMore is false, or when a page is empty even
        // though hasMore is true. Pages collected before a failure are still returned.
        while (true) {
            val response = getStationsByGenreFull(genre, offset, limit, bitrate, language)
            if (response == null) break

            val batch = response.stations ?: emptyList()
            allStations.addAll(batch)

            if (!response.hasMore || batch.isEmpty()) break
            // The server's nextOffset is preferred. With limit 100 and no nextOffset, the loop
            // requests offsets 0, 100, 200 and so on.
            offset = response.nextOffset ?: (offset + limit)
        }
        return allStations
    }

    suspend fun getStationsByGenre(
        genre: String,
        offset: Int = 0,
        limit: Int = 20,
        bitrate: Int = 0,
        language: String = "all"
    ): List<RadioStation> {
        // Unlike the file cache, a cached entry is returned here even when its list is empty.
        val cacheKey = buildCacheKey(genre, offset, limit, bitrate, language)
        val cached = getFromCache(cacheKey)
        if (cached != null) return cached.stations
        // Две заглавные буквы считаются кодом страны
        val url = if (genre.length == 2 && genre.all { it.isLetter() && it.isUpperCase() }) {
            "https://stations.example/app/country/${genre.uppercase()}/all/$offset.json.zip"
        } else if (genre.equals("russian", ignoreCase = true)) {
            "https://stations.example/app/genres/russian/all/$offset.json.zip"
        } else {
            "https://stations.example/app/genres/${genre.lowercase().replace(" ", "-")}/all/$offset.json.zip"
        }
        return try {
            withContext(Dispatchers.IO) {
                // The second argument repeats the country-code test, so it is true exactly when
                // the country path was chosen above.
                fetchStationsByGenre(url, genre.length == 2 && genre.all { it.isLetter() && it.isUpperCase() }, genre, offset, limit, cacheKey)
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    // ========== МЕТОДЫ СТРАНЫ ==========

    /**
     * The country's summary from the server, "sub_genres" among its keys. Throws when the server
     * fails, so the caller can report it.
     */
    suspend fun getCountryGenres(countryCode: String): Map<String, Any?> = withContext(Dispatchers.IO) {
        // response.use closes the response before the bytes are returned. A failed status or a
        // null body throws an IOException that carries the status code.
        val url = "https://stations.example/app/country/${countryCode.uppercase()}/summary.json.zip"
        val response = client.newCall(Request.Builder().url(url).build()).execute()
        val bytes = response.use { if (it.isSuccessful) it.body?.bytes() else null } ?: throw IOException("HTTP ${response.code}: $url")
        val jsonString = ZipDecryptor.extractZipToString(bytes) ?: throw IOException("Unreadable archive: $url")
        // Because the value type is Any?, Gson returns JSON numbers as Double and arrays as lists.
        gson.fromJson<Map<String, Any?>>(jsonString, object : TypeToken<Map<String, Any?>>() {}.type)
    }

    /**
     * One group a sub-genre of the country, each with its first page of stations.
     */
    suspend fun getCountryStations(countryCode: String): Result<List<GenreStations>> = runCatching {
        // A missing or non-list "sub_genres" yields no groups. The sub-genres are fetched one
        // after another, and each one can be served from its own file cache.
        val subGenres = getCountryGenres(countryCode)["sub_genres"] as? List<*> ?: emptyList<Any>()
        subGenres.map { GenreStations(it.toString(), getStationsByCountrySubGenre(countryCode, it.toString())) }
    }

    suspend fun getStationsByCountry(
        countryCode: String,
        offset: Int = 0,
        limit: Int = 20
    ): List<RadioStation> {
        // Only the memory map is checked, and an empty cached list is returned as it is.
        val cacheKey = "country_${countryCode.uppercase()}_$offset"
        val cached = getFromCache(cacheKey)
        if (cached != null) return cached.stations
        val url = "https://stations.example/app/country/${countryCode.uppercase()}/all/$offset.json.zip"
        return try {
            withContext(Dispatchers.IO) {
                fetchCountry(url, this@MyServerApi, countryCode, cacheKey)
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    suspend fun getStationsByCountryAndGenre(
        countryCode: String,
        genre: String,
        offset: Int = 0,
        limit: Int = 20
    ): List<RadioStation>? {
        // The genre is lowercased but its spaces are kept. Lookups run in this order: the
        // persistent store for offset 0, then the memory map, then the server, then firebaseApi.
        val cacheKey = "country_${countryCode.uppercase()}_${genre.lowercase()}_$offset"
        // Первая страница берётся из постоянного кэша
        if (offset == 0) {
            val storage = StorageManager(context)
            val countryGenreCached = storage.getCountryGenreCache(countryCode, genre)
            if (countryGenreCached != null && countryGenreCached.isNotEmpty()) return countryGenreCached
        }
        val cached = getFromCache(cacheKey)
        if (cached != null) return cached.stations

        val url = "https://stations.example/app/country/${countryCode.uppercase()}/${genre.lowercase()}/all/$offset.json.gz"
        // result is assigned inside the withContext lambda, and its current value, null, is passed
        // to the helper.
        var result: List<RadioStation>? = null

        // Server errors are swallowed so that the fallback below still runs.
        try {
            withContext(Dispatchers.IO) {
                result = fetchCountryAndGenre(url, this@MyServerApi, result, cacheKey, offset, countryCode, genre)
            }
        } catch (e: Exception) { }

        // Если сервер ничего не вернул, запрашиваем Firebase
        if (result.isNullOrEmpty()) {
            try {
                val firebaseStations = firebaseApi.searchStationsByTagAndCountry(
                    tag = genre,
                    countryCode = countryCode,
                    limit = limit,
                    offset = offset
                )
                if (firebaseStations.isNotEmpty()) {
                    result = firebaseStations
                    // A full page is taken to mean that more may follow. With limit 20, a page of
                    // 20 stores hasMore true and nextOffset offset + 20, while a page of 13 stores
                    // false and null. total records only this page's size.
                    saveToCache(cacheKey, firebaseStations, firebaseStations.size, firebaseStations.size == limit, if (firebaseStations.size == limit) offset + limit else null)
                    // Only the first page is stored persistently, so the next call for offset 0
                    // returns before any network request.
                    if (offset == 0) {
                        val storage = StorageManager(context)
                        storage.saveCountryGenreCache(countryCode, genre, firebaseStations)
                    }
                }
            } catch (e: Exception) { }
        }

        // The result is null when the server call threw and the fallback found nothing, and an
        // empty list when the server returned one.
        return result
    }

    suspend fun getStationsByCountryAndGenreFull(
        countryCode: String,
        genre: String,
        offset: Int = 0,
        limit: Int = 20
    ): GenreResponse? {
        // The "country_full_" prefix keeps these entries apart from those of
        // getStationsByCountryAndGenre, even though both fetch the same URL.
        val cacheKey = "country_full_${countryCode.uppercase()}_${genre.lowercase()}_$offset"
        val cached = getFromCache(cacheKey)
        if (cached != null) {
            // The response is rebuilt from the cached entry: limit becomes the page's actual size,
            // and generated and filter stay at their defaults.
            return GenreResponse(
                genre = genre,
                total = cached.total,
                offset = offset,
                limit = cached.stations.size,
                hasMore = cached.hasMore,
                nextOffset = cached.nextOffset,
                stations = cached.stations
            )
        }
        val url = "https://stations.example/app/country/${countryCode.uppercase()}/${genre.lowercase()}/all/$offset.json.gz"
        return try {
            withContext(Dispatchers.IO) {
                fetchCountryAndGenreFull(url, this@MyServerApi, cacheKey)
            }
        } catch (e: Exception) {
            null
        }
    }

    // ========== ВНУТРЕННИЕ МЕТОДЫ ==========

    private fun buildUrl(genre: String, offset: Int, limit: Int, bitrate: Int, language: String): String {
        // Trimming applies only to the genre path. The country test uses the untrimmed input, so "
        // US" goes to the genre path as "us". Paths here end in .json.gz, while getStationsByGenre
        // builds .json.zip paths.
        val normalizedGenre = genre.trim().lowercase().replace(" ", "-")
        return if (genre.length == 2 && genre.all { it.isLetter() && it.isUpperCase() }) {
            "https://stations.example/app/country/${genre.uppercase()}/all/$offset.json.gz"
        } else {
            "https://stations.example/app/genres/$normalizedGenre/all/$offset.json.gz"
        }
    }

    /**
     * For example, ("rock", 0, 20, 0, "all") gives "rock|0|20|0|all". The genre is not normalised,
     * so "Rock" and "rock" are cached separately.
     */
    private fun buildCacheKey(genre: String, offset: Int, limit: Int, bitrate: Int, language: String): String {
        return "${genre}|${offset}|${limit}|${bitrate}|${language}"
    }

    /**
     * Public, so fetch helpers holding this instance can store pages. Saving again under the same
     * key replaces the entry and restarts its five-minute clock.
     */
    fun saveToCache(key: String, stations: List<RadioStation>, total: Int, hasMore: Boolean, nextOffset: Int?) {
        stationsCache[key] = CacheEntry(stations, System.currentTimeMillis(), total, hasMore, nextOffset)
    }

    /**
     * Expiry happens only when an entry is read, so stale entries stay in the map until they are
     * looked up or clearCache runs.
     */
    private fun getFromCache(key: String): CacheEntry? {
        val entry = stationsCache[key] ?: return null
        return if (System.currentTimeMillis() - entry.timestamp > CACHE_TTL) {
            stationsCache.remove(key)
            null
        } else {
            entry
        }
    }

    fun clearCache() {
        stationsCache.clear()
        try {
            // Clears the memory map and deletes the api_cache and stations_cache directories. A
            // failed delete is ignored.
            val cacheDir = File(context.cacheDir, "api_cache")
            if (cacheDir.exists()) cacheDir.deleteRecursively()
            val stationsCacheDir = File(context.cacheDir, "stations_cache")
            if (stationsCacheDir.exists()) stationsCacheDir.deleteRecursively()
        } catch (e: Exception) { }
    }

    /**
     * A missing directory, a missing file, an empty file, or any read or parse error gives null.
     * Files have no expiry here and are removed only by clearCache.
     */
    private suspend fun loadStationsFromCache(cacheKey: String): List<RadioStation>? = withContext(Dispatchers.IO) {
        try {
            val cacheDir = File(context.cacheDir, "stations_cache")
            if (!cacheDir.exists()) return@withContext null
            val cacheFile = File(cacheDir, "$cacheKey.json")
            if (!cacheFile.exists()) return@withContext null
            val jsonString = cacheFile.readText()
            if (jsonString.isEmpty()) return@withContext null
            val typeToken = object : TypeToken<List<RadioStation>>() {}
            return@withContext gson.fromJson(jsonString, typeToken.type)
        } catch (e: Exception) {
            return@withContext null
        }
    }

    /**
     * The directory is created on demand and the file is overwritten. Any write or serialisation
     * error is ignored.
     */
    internal suspend fun saveStationsToCache(cacheKey: String, stations: List<RadioStation>) = withContext(Dispatchers.IO) {
        try {
            val jsonString = gson.toJson(stations)
            val cacheDir = File(context.cacheDir, "stations_cache")
            if (!cacheDir.exists()) cacheDir.mkdirs()
            val cacheFile = File(cacheDir, "$cacheKey.json")
            cacheFile.writeText(jsonString)
        } catch (e: Exception) { }
    }

    private suspend fun fetchStationsByGenreInternal(
        genre: String,
        offset: Int,
        limit: Int,
        bitrate: Int,
        language: String
    ): GenreResponse? {
        // The key comes from buildCacheKey, as in getStationsByGenre, so an entry stored under
        // these arguments is visible to both methods.
        val cacheKey = buildCacheKey(genre, offset, limit, bitrate, language)
        val cached = getFromCache(cacheKey)
        if (cached != null) {
            return GenreResponse(genre, cached.total, offset, cached.stations.size, cached.hasMore, cached.nextOffset, stations = cached.stations)
        }
        // Only the exact lowercase "russian" takes this fixed path. Every other genre, including
        // "Russian", goes through buildUrl.
        val url = if (genre == "russian") "https://stations.example/app/genres/russian/all/$offset.json.gz" else buildUrl(genre, offset, limit, bitrate, language)
        return try {
            withContext(Dispatchers.IO) {
                fetchGenreResponse(url, this@MyServerApi, cacheKey)
            }
        } catch (e: Exception) {
            null
        }
    }

}
