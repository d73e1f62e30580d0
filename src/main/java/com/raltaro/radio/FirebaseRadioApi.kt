/*
 * Fetches radio station lists and countries from the radio-browser HTTP API through Retrofit on an
 * OkHttp client, and keeps one JSON file per query under the app cache directory so repeated or
 * offline requests can be answered from disk. Each public lookup first tries its cache file, then
 * calls the matching RadioApiService method, writes a non-empty result back, and on a thrown
 * exception returns a cached list or an empty list instead of rethrowing. Station files and the
 * countries file share the "stations_cache" folder, and clearAllCache deletes that folder and also
 * evicts the OkHttp response cache. Remote Config is built lazily and is used only by
 * refreshRemoteConfig.
 */
package com.raltaro.radio

import android.content.Context
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.raltaro.radio.data.RadioStation
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The Context is needed only for its cacheDir, which holds both the OkHttp cache and the station
 * and country JSON files.
 */
class FirebaseRadioApi(private val context: Context) {

    /**
     * The settings and defaults calls return Tasks that are not awaited here. With a 3600 second
     * minimum interval, a fetch made within an hour of the last one is served from Remote Config's
     * stored values.
     */
    private val remoteConfig by lazy {
        FirebaseRemoteConfig.getInstance().apply {
            setConfigSettingsAsync(
                FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(3600) // 1 saat
                    .build()
            )
            // These values are in effect until a fetched config has been activated.
            setDefaultsAsync(
                mapOf(
                    "stations_data" to "",
                    "stations_last_updated" to 0,
                    "stations_version" to "1.0.0"
                )
            )
        }
    }

    /**
     * One Gson instance both writes and reads the cache files, so a list saved by one method
     * parses back with the same field mapping.
     */
    private val gson = Gson()

    // OkHttpClient
    private val okHttpClient = OkHttpClient.Builder()
        .addInterceptor(ServerUrlInterceptor)
        .addInterceptor { chain ->
            val request = chain.request().newBuilder()
                .header("User-Agent", "Android App 1.0")
                .build()
            // Interceptors run in the order they are added, so this header is set after
            // ServerUrlInterceptor has handled the request, and it replaces any User-Agent already
            // present.
            chain.proceed(request)
        }
        .addInterceptor(HttpLoggingInterceptor().apply {
            // BASIC logs only the request line and the response status and size, never headers or
            // bodies.
            level = HttpLoggingInterceptor.Level.BASIC
        })
        .cache(Cache(File(context.cacheDir, "http_cache"), 50L * 1024L * 1024L))
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    // Retrofit
    private val retrofit = Retrofit.Builder()
        .baseUrl("https://de1.api.radio-browser.info/")
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    private val service = retrofit.create(RadioApiService::class.java)

    // Cache file
    private val cacheFile by lazy {
        File(context.cacheDir, "stations_cache.json")
    }

    /**
     * Every parameter has a default, so Kotlin generates a no-argument constructor. Gson can then
     * use it, and fields missing from the JSON keep these defaults instead of being null.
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
     * Paths are resolved against the base URL. The Kotlin default arguments apply only when a
     * caller leaves them out, and each station query sends hidebroken=true unless told otherwise.
     */
    interface RadioApiService {
        @GET("json/stations/topvote")
        suspend fun getTopStations(
            @Query("limit") limit: Int = 50,
            @Query("hidebroken") hidebroken: Boolean = true,
            @Query("offset") offset: Int = 0
        ): List<RadioStation>

        /**
         * Matches stations by the name query parameter, with paging through limit and offset.
         */
        @GET("json/stations/search")
        suspend fun searchStations(
            @Query("name") name: String,
            @Query("limit") limit: Int = 50,
            @Query("offset") offset: Int = 0,
            @Query("hidebroken") hidebroken: Boolean = true
        ): List<RadioStation>

        /**
         * The tag fills a path segment, which Retrofit URL-encodes, so tags with spaces still form
         * a valid path.
         */
        @GET("json/stations/bytag/{tag}")
        suspend fun getStationsByTag(
            @Path("tag") tag: String,
            @Query("limit") limit: Int = 50,
            @Query("offset") offset: Int = 0,
            @Query("hidebroken") hidebroken: Boolean = true
        ): List<RadioStation>

        @GET("json/countries")
        suspend fun getCountries(
            @Query("limit") limit: Int = 200
        ): List<Country>

        /**
         * Uses the same search endpoint as searchStations but filters by tag and countrycode
         * instead of name.
         */
        @GET("json/stations/search")
        suspend fun searchStationsByTagAndCountry(
            @Query("tag") tag: String,
            @Query("countrycode") countryCode: String,
            @Query("limit") limit: Int = 20,
            @Query("offset") offset: Int = 0,
            @Query("hidebroken") hidebroken: Boolean = true
        ): List<RadioStation>

        @GET("json/stations/bycountrycodeexact/{countrycode}")
        suspend fun getStationsByCountryCode(
            @Path("countrycode") countryCode: String,
            @Query("limit") limit: Int = 50,
            @Query("offset") offset: Int = 0,
            @Query("hidebroken") hidebroken: Boolean = true
        ): List<RadioStation>
    }

    /**
     * The cache key includes the offset but not the limit, so every page is cached. For example,
     * tag "Rock", code "de" and offset 20 give the key "search_rock_DE_20". A later call with the
     * same key but a different limit returns the earlier list.
     */
    suspend fun searchStationsByTagAndCountry(
        tag: String,
        countryCode: String,
        limit: Int = 20,
        offset: Int = 0
    ): List<RadioStation> {
        val normalizedTag = tag.lowercase()
        val normalizedCode = countryCode.uppercase()
        val cacheKey = "search_${normalizedTag}_${normalizedCode}_$offset"

        // An empty cached list counts as a miss, so an empty result is never served from disk.
        loadStationsFromCache(cacheKey)?.takeIf { it.isNotEmpty() }?.let { return it }

        return try {
            service.searchStationsByTagAndCountry(tag.lowercase(), countryCode.uppercase(), limit, offset)
                .also { results ->
                    if (results.isNotEmpty()) {
                        saveStationsToCache(results, cacheKey)
                    }
                }
        } catch (e: Exception) {
            // The cache was already checked and missed above, so a failure yields an empty list
            // rather than a second cache read.
            emptyList()
        }
    }

    /**
     * Only the first page, offset 0, is read from or written to the cache. Later pages always go
     * to the network.
     */
    suspend fun getStationsByCountryCode(
        countryCode: String,
        limit: Int = 50,
        offset: Int = 0
    ): List<RadioStation> {
        val normalizedCode = countryCode.uppercase()
        val cacheCategory = "country_${normalizedCode}_$offset"

        if (offset == 0) {
            loadStationsFromCache(cacheCategory)?.takeIf { it.isNotEmpty() }?.let { return it }
        }

        val url = "https://de1.api.radio-browser.info/json/stations/bycountrycodeexact/$normalizedCode?limit=$limit&offset=$offset&hidebroken=true"

        return try {
            service.getStationsByCountryCode(
                countryCode = normalizedCode,
                limit = limit,
                offset = offset,
                hidebroken = true
            ).also { stations ->
                if (stations.isNotEmpty() && offset == 0) {
                    saveStationsToCache(stations, cacheCategory)
                }
            }
        } catch (e: Exception) {
            // Later pages are never saved, so there is nothing on disk to fall back to.
            if (offset != 0) return emptyList()
            val cached = loadStationsFromCache(cacheCategory)
            // The cache read can also return null for a missing, empty or unparseable file.
            cached ?: emptyList()
        }
    }

    // ✅ İstasyonları dosya önbelleğine kaydet
    suspend fun saveStationsToCache(
        stations: List<RadioStation>,
        category: String = "all"
    ) {
        // Write errors are swallowed, so a caller cannot tell whether the file was written.
        try {
            withContext(Dispatchers.IO) {
                // Gson ile JSON'a dönüştür
                val stationsJson = gson.toJson(stations)

                // Cache dosyasına kaydet
                val cacheDir = File(context.cacheDir, "stations_cache")
                if (!cacheDir.exists()) {
                    cacheDir.mkdirs()
                }

                // Each category maps to exactly one file, the category name plus ".json", which is
                // overwritten whole on every save.
                val file = File(cacheDir, "$category.json")
                file.writeText(stationsJson)
            }
        } catch (e: Exception) {
            // Hata sessizce yutulur
        }
    }

    // ✅ Cache'den istasyonları yükle (offline önbellek)
    suspend fun loadStationsFromCache(category: String = "all"): List<RadioStation>? {
        // Returns null for a missing folder, a missing file, an empty file or JSON that fails to
        // read or parse. Callers therefore treat null as "no cache".
        return withContext(Dispatchers.IO) {
            try {
                val cacheDir = File(context.cacheDir, "stations_cache")
                if (!cacheDir.exists()) return@withContext null

                val file = File(cacheDir, "$category.json")
                if (!file.exists()) return@withContext null

                val json = file.readText()
                if (json.isNotEmpty()) {
                    // The anonymous TypeToken subclass keeps the generic element type, so Gson
                    // builds RadioStation objects rather than untyped maps.
                    val type = object : TypeToken<List<RadioStation>>() {}.type
                    gson.fromJson<List<RadioStation>>(json, type)
                } else {
                    null
                }
            } catch (e: Exception) {
                null
            }
        }
    }

    // ✅ Firebase Remote Config'ten güncel verileri al
    suspend fun refreshRemoteConfig(): Boolean {
        // Returns true only if fetchAndActivate completes without an exception. The await suspends
        // until the Task finishes.
        return withContext(Dispatchers.IO) {
            try {
                remoteConfig.fetchAndActivate().await()
                true
            } catch (e: Exception) {
                false
            }
        }
    }

    // En iyi istasyonları getir (önce cache, sonra API)
    suspend fun getTopStations(
        limit: Int = 80,
        forceRefresh: Boolean = false
    ): List<RadioStation> {
        // 1. Önce cache'den dene (forceRefresh değilse)
        if (!forceRefresh) {
            // The "top" file is shared by every limit, so a list saved with 80 entries is returned
            // even when 50 are asked for. forceRefresh skips this read but still overwrites the
            // file afterwards.
            loadStationsFromCache("top")?.let { cachedStations ->
                if (cachedStations.isNotEmpty()) {
                    return cachedStations
                }
            }
        }

        // 2. API'den çek
        return try {
            // No offset is passed, so this always asks for the first page. If the request fails,
            // any older "top" file is returned, however stale.
            val stations = service.getTopStations(limit)

            // 3. Cache'e kaydet
            if (stations.isNotEmpty()) {
                saveStationsToCache(stations, "top")
            }

            stations
        } catch (e: Exception) {
            // API hatası durumunda cache'den dene (eski veri olsa bile)
            loadStationsFromCache("top") ?: emptyList()
        }
    }

    // Arama (önce cache, sonra API) - HATA DURUMUNDA BOŞ LİSTE DÖNDÜRÜR
    suspend fun searchStations(name: String, limit: Int = 50): List<RadioStation> {
        // The key uses the name exactly as given, so "Rock" and "rock" are cached in separate
        // files, and the offset is always 0.
        val cacheCategory = "search_${name}_$limit"

        loadStationsFromCache(cacheCategory)?.takeIf { it.isNotEmpty() }?.let { return it }

        return try {
            service.searchStations(name, limit).also { results ->
                if (results.isNotEmpty()) {
                    saveStationsToCache(results, cacheCategory)
                }
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    // Tag'a göre getir ("All" için en iyi istasyonlar); ilk sayfa cache'lenir
    suspend fun getStationsByTag(tag: String, limit: Int = 50, offset: Int = 0): List<RadioStation> {
        // "All" in any letter case goes to the top stations. Its first page is the cached top
        // list; a later page is asked for at its offset and not cached.
        if (tag.equals("All", ignoreCase = true)) {
            // The first "All" page goes through getTopStations, so it shares the "top" cache,
            // which ignores the limit.
            if (offset == 0) return getTopStations(limit)
            // Later "All" pages bypass the cache entirely, and a failure gives an empty list.
            return try { service.getTopStations(limit, offset = offset) } catch (e: Exception) { emptyList() }
        }

        // The tag is lowercased both here and in the request, so "Jazz" and "jazz" share one cache
        // file and one server query.
        val cacheCategory = "tag_${tag.lowercase()}_$offset"

        if (offset == 0) {
            loadStationsFromCache(cacheCategory)?.takeIf { it.isNotEmpty() }?.let { return it }
        }

        val url = "https://de1.api.radio-browser.info/json/stations/bytag/${tag.lowercase()}?limit=$limit&offset=$offset&hidebroken=true"

        return try {
            service.getStationsByTag(tag.lowercase(), limit, offset, true).also { stations ->
                if (stations.isNotEmpty() && offset == 0) {
                    saveStationsToCache(stations, cacheCategory)
                }
            }
        } catch (e: Exception) {
            // Only a first-page failure falls back to disk, matching what the save step above
            // writes.
            if (offset != 0) return emptyList()
            loadStationsFromCache(cacheCategory) ?: emptyList()
        }
    }

    // Ülkeleri getir (önce cache, sonra API)
    suspend fun getCountries(limit: Int = 200): List<Country> {
        // Önce cache'den dene
        val cacheKey = "countries_all"

        // Cache'den yükle (varsa)
        loadCountriesFromCache()?.let { cachedCountries ->
            if (cachedCountries.isNotEmpty()) {
                // An empty cached country list is treated as a miss, as the station lookups do.
                return cachedCountries
            }
        }

        // API'den çek
        return try {
            // The limit is sent to the server but is not part of the cache, so the first saved
            // list is reused for every limit.
            val countries = service.getCountries(limit)

            if (countries.isNotEmpty()) {
                saveCountriesToCache(countries)
            }
            countries
        } catch (e: Exception) {
            // API hatası durumunda cache'den dene
            loadCountriesFromCache() ?: emptyList()
        }
    }

    /**
     * Writes countries.json in the same folder as the station files. A station category named
     * "countries" would therefore write to the same file.
     */
    private suspend fun saveCountriesToCache(countries: List<Country>) {
        try {
            withContext(Dispatchers.IO) {
                val countriesJson = gson.toJson(countries)
                val cacheDir = File(context.cacheDir, "stations_cache")

                if (!cacheDir.exists()) {
                    cacheDir.mkdirs()
                }

                val file = File(cacheDir, "countries.json")
                file.writeText(countriesJson)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Follows the same null rules as loadStationsFromCache, but parses the list as Country
     * objects.
     */
    private suspend fun loadCountriesFromCache(): List<Country>? {
        return withContext(Dispatchers.IO) {
            try {
                val cacheDir = File(context.cacheDir, "stations_cache")
                if (!cacheDir.exists()) return@withContext null

                val file = File(cacheDir, "countries.json")
                if (!file.exists()) return@withContext null

                val json = file.readText()
                if (json.isNotEmpty()) {
                    val type = object : TypeToken<List<Country>>() {}.type
                    gson.fromJson<List<Country>>(json, type)
                } else {
                    null
                }
            } catch (e: Exception) {
                null
            }
        }
    }

    // ✅ Cache temizleme
    suspend fun clearAllCache() {
        // Any exception from deleting the files or evicting the cache is swallowed, so clearing
        // may stop partway without the caller knowing.
        withContext(Dispatchers.IO) {
            try {
                val cacheDir = File(context.cacheDir, "stations_cache")
                if (cacheDir.exists()) {
                    // deleteRecursively removes the folder together with every station and country
                    // file in it. The next save recreates the folder through mkdirs.
                    cacheDir.deleteRecursively()
                }

                // OkHttp cache'ini de temizle
                okHttpClient.cache?.evictAll()
            } catch (e: Exception) {
            }
        }
    }
}
