/*
 * Syncs a radio station catalogue from an HTTP API into Firebase Storage and reads it back,
 * alongside a local file cache. A full sync downloads stations for a fixed genre list over OkHttp
 * and drops duplicates. It then uploads the whole list, regroups it by each station's tags into
 * per-genre JSON files of at most 20 stations, and uploads the genre name list last. The reader
 * methods fetch those files, and getStationsByGenreFromFirebase pages through one genre. Other
 * methods keep genre and station lists plus write timestamps as local files, list and manage files
 * under radio_stations, and compute cache validity, age and statistics.
 */
package com.raltaro.radio

import android.content.Context
import com.google.firebase.storage.FirebaseStorage
import com.google.gson.Gson
import com.raltaro.radio.data.RadioStation
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await
import okhttp3.OkHttpClient
import okhttp3.Request

class FirebaseStorageManager(private val context: Context) {

    /**
     * One Gson instance writes every upload and cache file and parses every download, so the JSON
     * written and read has the same shape.
     */
    internal val gson = Gson()
    private val firebaseStorage by lazy { FirebaseStorage.getInstance() }
    /**
     * Every remote path below is resolved under this folder reference, which is created on first
     * use.
     */
    internal val storageRef by lazy { firebaseStorage.reference.child("radio_stations") }
    private val cacheDir: File by lazy { File(context.cacheDir, "firebase_cache") }

    /**
     * Tags queried from the API, in this order. The order decides which genre a station shared by
     * several tags is first taken from.
     */
    private val defaultGenreList = listOf("Pop", "Rock", "Russian")

    init {
        // Creating the folder here lets saveToLocalFile write without checking for it.
        // clearAllCache recreates it after deleting it.
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }
    }

    suspend fun isDataAvailableInFirebase(): Boolean = withContext(Dispatchers.IO) {
        try {
            // Only the existence of genres_list.json is checked, through its metadata, and any
            // failure, network errors included, yields false. Because the sync uploads that file
            // last, true means a sync reached its final step at least once.
            storageRef.child("genres_list.json").metadata.await()
            return@withContext true
        } catch (e: Exception) {
            return@withContext false
        }
    }

    /**
     * Download and upload errors are not caught here and reach the caller. A failed download stops
     * the sync before anything is saved. Files written before an upload failure stay
     * in storage, and the genre list is written only if every genre upload succeeded.
     */
    suspend fun syncFullDatabaseToFirebase(onProgress: (String) -> Unit = {}) = withContext(Dispatchers.IO) {
        onProgress("🔄 НАЧАЛО ПОЛНОГО СКАНИРОВАНИЯ")
        onProgress("📥 Шаг 1/3: Скачивание всех станций с API...")

        val allStations = downloadAllStationsFromApi(onProgress)

        onProgress("✅ Скачано ${allStations.size} уникальных станций")

        onProgress("📋 Шаг 2/3: Сохранение полного списка станций...")
        saveAllStationsToFirebase(allStations)

        onProgress("🎭 Шаг 3/3: Структурирование по жанрам...")
        // Grouping uses the full deduplicated list, so a station with several tags lands in
        // several genre files.
        val genresMap = groupStationsByGenre(allStations)
        val groupedGenres = convertToGenreStations(genresMap)
        groupedGenres.forEach { group ->
            saveStationsByGenreToFirebase(group.genre, group.stations)
        }
        // The uploaded names come from the grouped tags, not from defaultGenreList, so they cover
        // every tag seen on any station.
        val availableGenres = groupedGenres.map { it.genre }
        saveGenresListToFirebase(availableGenres)
        onProgress("✅ Сохранено ${groupedGenres.size} жанров")

        onProgress("🎉 СИНХРОНИЗАЦИЯ ЗАВЕРШЕНА!")
    }

    /**
     * Switches to the IO dispatcher for downloadStationsByGenre, whose OkHttp execute calls block
     * the calling thread.
     */
    internal suspend fun downloadAllStationsFromApi(onProgress: (String) -> Unit): List<RadioStation> = withContext(Dispatchers.IO) {
        downloadStationsByGenre(onProgress)
    }

    internal suspend fun downloadStationsByGenre(onProgress: (String) -> Unit): List<RadioStation> {
        // The list keeps first-seen order for the upload, and the set makes the duplicate check
        // constant time. With limit=500 per request and three genres, the result holds at most
        // 1500 stations.
        val allStations = mutableListOf<RadioStation>()
        val seenStationIds = mutableSetOf<String>()

        for (genre in defaultGenreList) {
            onProgress("📥 Загрузка жанра: $genre...")
            try {
                val url = "https://de1.api.radio-browser.info/json/stations/bytag/${genre.lowercase()}?limit=500&hidebroken=true"
                val request = Request.Builder()
                    .url(url)
                    .header("User-Agent", "Android App 1.0")
                    .build()

                // execute blocks until the response arrives, within the client's 120 second
                // timeouts. use closes the response even when parsing throws.
                okHttpClient.newCall(request).execute().use { response ->

                // A non-success status fails the genre like an exception: it is reported below and
                // ends the sync before anything is saved.
                if (response.isSuccessful) {
                    val body = response.body?.string() ?: ""
                    // The anonymous TypeToken subclass keeps the generic element type, so Gson
                    // builds RadioStation objects rather than maps.
                    val type = object : com.google.gson.reflect.TypeToken<List<RadioStation>>() {}.type
                    val stations: List<RadioStation> = gson.fromJson(body, type)

                    // Пропускаем станции, уже найденные в других жанрах
                    for (station in stations) {
                        if (!seenStationIds.contains(station.stationuuid)) {
                            seenStationIds.add(station.stationuuid)
                            allStations.add(station)
                        }
                    }
                } else throw IOException("HTTP ${response.code}")
                }
            } catch (e: Exception) {
                // The message is sent before rethrowing, so the caller's progress log shows which
                // genre stopped the sync.
                onProgress("⚠️ Ошибка загрузки жанра: $genre")
                throw e
            }
        }

        return allStations
    }

    internal suspend fun saveAllStationsToFirebase(stations: List<RadioStation>) = withContext(Dispatchers.IO) {
        // Each sync replaces all/stations.json as a whole, uploading the JSON text in one putBytes
        // request.
        val allStationsRef = storageRef.child("all/stations.json")
        val jsonData = gson.toJson(stations)
        allStationsRef.putBytes(jsonData.toByteArray()).await()
    }

    internal fun groupStationsByGenre(stations: List<RadioStation>): Map<String, List<RadioStation>> {
        val genreMap = mutableMapOf<String, MutableList<RadioStation>>()

        for (station in stations) {
            // Tags are split on commas and trimmed, so "pop, rock" yields Pop and Rock. A null
            // tags field puts the station under Other.
            val tags = station.tags?.split(",")?.map { it.trim() } ?: emptyList()
            if (tags.isEmpty()) {
                genreMap.getOrPut("Other") { mutableListOf() }.add(station)
                continue
            }
            for (tag in tags) {
                // Only the first character is upper-cased: rock becomes Rock, but ROCK stays ROCK
                // and forms its own group.
                val normalizedTag = tag.replaceFirstChar { if (it.isLowerCase()) it.uppercase() else it.toString() }
                genreMap.getOrPut(normalizedTag) { mutableListOf() }.add(station)
            }
        }

        return genreMap
    }

    internal fun convertToGenreStations(genresMap: Map<String, List<RadioStation>>): List<GenreStations> {
        // Each group keeps its first 20 stations in download order. The third argument is true
        // when more were found; for example, 35 stations give 20 kept and true.
        return genresMap.map { (genre, stations) ->
            GenreStations(
                genre,
                stations.take(20),
                stations.size > 20,
                1,
                false
            )
        }
    }

    private suspend fun saveStationsByGenreToFirebase(genre: String, stations: List<RadioStation>) = withContext(Dispatchers.IO) {
        // A slash in a tag would create a subfolder, so it is replaced, and
        // getStationsByGenreFromFirebase applies the same replacement to find the file.
        val genreRef = storageRef.child("genres/${genre.replace("/", "_")}.json")
        val jsonData = gson.toJson(stations)
        genreRef.putBytes(jsonData.toByteArray()).await()
    }

    internal suspend fun saveGenresListToFirebase(genres: List<String>) = withContext(Dispatchers.IO) {
        val genresListRef = storageRef.child("genres_list.json")
        val jsonData = gson.toJson(genres)
        genresListRef.putBytes(jsonData.toByteArray()).await()
    }

    suspend fun getGenresListFromFirebase(): List<String>? = withContext(Dispatchers.IO) {
        return@withContext try {
            val genresListRef = storageRef.child("genres_list.json")
            // Long.MAX_VALUE lifts the size limit, so the whole file is read into memory.
            val bytes = genresListRef.getBytes(Long.MAX_VALUE).await()
            val jsonData = String(bytes)
            val type = object : com.google.gson.reflect.TypeToken<List<String>>() {}.type
            val genres: List<String> = gson.fromJson(jsonData, type)
            genres
        } catch (e: Exception) {
            // Null, not an empty list, signals that the list could not be read or parsed.
            null
        }
    }

    suspend fun getStationsByGenreFromFirebase(
        genre: String,
        limit: Int = 20,
        offset: Int = 0
    ): List<RadioStation> = withContext(Dispatchers.IO) {
        return@withContext try {
            val genreFileName = genre.replace("/", "_")
            val genreRef = storageRef.child("genres/$genreFileName.json")
            val bytes = genreRef.getBytes(Long.MAX_VALUE).await()
            val jsonData = String(bytes)
            val type = object : com.google.gson.reflect.TypeToken<List<RadioStation>>() {}.type
            val allStations: List<RadioStation> = gson.fromJson(jsonData, type)
            // Paging happens in memory after the whole file is read; offset 20 with limit 20 gives
            // items 20 to 39. Files written by the sync hold at most 20 stations, so for them an
            // offset of 20 or more returns an empty list.
            allStations.drop(offset).take(limit)
        } catch (e: Exception) {
            // A missing file, a network error and a parse error all look like an empty genre.
            emptyList()
        }
    }

    // ==================== СИСТЕМА КЕШИРОВАНИЯ ====================

    suspend fun getGenresCache(): List<GenreStations>? = withContext(Dispatchers.IO) {
        return@withContext try {
            val localCache = loadFromLocalFile("genres_cache.json")
            // A missing file, empty text or an empty array all return null, so null means no
            // usable cache.
            if (!localCache.isNullOrEmpty()) {
                val type = object : com.google.gson.reflect.TypeToken<List<GenreStations>>() {}.type
                val genres: List<GenreStations> = gson.fromJson(localCache, type)
                if (genres.isNotEmpty()) return@withContext genres
            }
            null
        } catch (e: Exception) {
            null
        }
    }

    suspend fun saveGenresCache(genres: List<GenreStations>) {
        // Delegating means every genre cache write also refreshes the timestamp that isCacheValid
        // and getCacheAge read.
        saveGenresCacheWithTimestamp(genres)
    }

    suspend fun saveStationsCache(stations: List<RadioStation>) {
        withContext(Dispatchers.IO) {
            try {
                val stationsJson = gson.toJson(stations)
                saveToLocalFile("stations_cache.json", stationsJson)
                // The stations cache has its own timestamp file, which the age and validity checks
                // do not read.
                saveToLocalFile("stations_timestamp.txt", System.currentTimeMillis().toString())
            } catch (e: Exception) {
                // Игнорируем ошибки записи
            }
        }
    }

    suspend fun getStationsCache(): List<RadioStation>? = withContext(Dispatchers.IO) {
        return@withContext try {
            val localCache = loadFromLocalFile("stations_cache.json")
            if (!localCache.isNullOrEmpty()) {
                val type = object : com.google.gson.reflect.TypeToken<List<RadioStation>>() {}.type
                val stations: List<RadioStation> = gson.fromJson(localCache, type)
                if (stations.isNotEmpty()) return@withContext stations
            }
            null
        } catch (e: Exception) {
            null
        }
    }

    suspend fun clearAllCache() {
        withContext(Dispatchers.IO) {
            try {
                // The folder is rebuilt here because saveToLocalFile does not create it.
                val cacheDir = File(context.cacheDir, "firebase_cache")
                if (cacheDir.exists()) cacheDir.deleteRecursively()
                cacheDir.mkdirs()
                okHttpClient.cache?.evictAll()
            } catch (e: Exception) {
                // Игнорируем ошибки очистки
            }
        }
    }

    suspend fun saveGenresCacheWithTimestamp(genres: List<GenreStations>) {
        withContext(Dispatchers.IO) {
            try {
                val genresJson = gson.toJson(genres)
                saveToLocalFile("genres_cache.json", genresJson)
                // The timestamp is stored as epoch milliseconds in decimal text and parsed back by
                // getGenresCacheTimestamp.
                saveToLocalFile("genres_cache_timestamp.txt", System.currentTimeMillis().toString())
            } catch (e: Exception) {
                // Игнорируем ошибки записи
            }
        }
    }

    suspend fun getGenresCacheTimestamp(): Long = withContext(Dispatchers.IO) {
        return@withContext try {
            val tsString = loadFromLocalFile("genres_cache_timestamp.txt")
            // 0 stands for a missing or unparsable timestamp, which isCacheValid and getCacheAge
            // treat as no cache.
            tsString?.toLongOrNull() ?: 0L
        } catch (e: Exception) {
            0L
        }
    }

    suspend fun isCacheValid(ttlMillis: Long = 24 * 60 * 60 * 1000): Boolean {
        val timestamp = getGenresCacheTimestamp()
        if (timestamp == 0L) return false
        // Example: a cache written 23 hours ago has an age of 82,800,000 ms. That is below the
        // default of 86,400,000 ms, so the cache is valid.
        val age = System.currentTimeMillis() - timestamp
        return age < ttlMillis
    }

    suspend fun getCacheAge(): String {
        val timestamp = getGenresCacheTimestamp()
        if (timestamp == 0L) return "кэш отсутствует"
        val age = System.currentTimeMillis() - timestamp
        // Integer division truncates: an age of 90 minutes gives 90 minutes and 1 hour, so the
        // hours branch returns "1 часов".
        val minutes = age / (60 * 1000)
        val hours = age / (60 * 60 * 1000)
        val days = age / (24 * 60 * 60 * 1000)
        return when {
            minutes < 60 -> "$minutes минут"
            hours < 24 -> "$hours часов"
            else -> "$days дней"
        }
    }

    suspend fun getDatabaseStats(): Map<String, Any> = withContext(Dispatchers.IO) {
        val stats = mutableMapOf<String, Any>()
        try {
            // Both cache readers catch their own errors, so the catch below mainly covers the
            // folder listing and the timestamp file.
            val cachedStations = getStationsCache()
            stats["totalStations"] = cachedStations?.size ?: 0

            val cachedGenres = getGenresCache()
            stats["totalGenres"] = cachedGenres?.size ?: 0

            stats["totalCountries"] = cachedStations?.mapNotNull { it.country }?.distinct()?.size ?: 0
            stats["totalLanguages"] = cachedStations?.mapNotNull { it.language }?.distinct()?.size ?: 0
            // Only files directly in the cache folder are summed. listFiles returns null when the
            // folder is missing, which gives 0.
            stats["cacheSize"] = cacheDir.listFiles()?.sumOf { it.length() } ?: 0L

            val timestampFile = File(cacheDir, "genres_cache_timestamp.txt")
            // A missing or unparsable timestamp reports the current time instead of 0.
            stats["lastUpdate"] = if (timestampFile.exists()) timestampFile.readText().toLongOrNull() ?: System.currentTimeMillis() else System.currentTimeMillis()
        } catch (e: Exception) {
            // After a failure every value is reset and the remote count is skipped.
            stats["totalStations"] = 0
            stats["totalGenres"] = 0
            stats["totalCountries"] = 0
            stats["totalLanguages"] = 0
            stats["cacheSize"] = 0
            stats["lastUpdate"] = System.currentTimeMillis()
            stats["firebaseFiles"] = 0
            return@withContext stats
        }
        try {
            // listAll counts only files directly under radio_stations, not those in its
            // subfolders.
            val listResult = storageRef.listAll().await()
            stats["firebaseFiles"] = listResult.items.size
        } catch (e: Exception) {
            stats["firebaseFiles"] = 0
        }
        return@withContext stats
    }

    private fun saveToLocalFile(filename: String, content: String) {
        try {
            val file = File(cacheDir, filename)
            file.writeText(content)
        } catch (e: Exception) {
            // Игнорируем ошибки записи
        }
    }

    private fun loadFromLocalFile(filename: String): String? {
        return try {
            val file = File(cacheDir, filename)
            if (file.exists()) file.readText() else null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * This client is initialised during construction, so it is ready before any method runs. Each
     * request goes through ServerUrlInterceptor and may wait up to 120 seconds to connect, read or
     * write.
     */
    internal val okHttpClient = OkHttpClient.Builder()
        .addInterceptor(ServerUrlInterceptor)
        .connectTimeout(120, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()

    // ==================== МЕТОДЫ ДЛЯ РЕДАКТОРА FIREBASE ====================

    data class FirebaseFileItem(
        val name: String,
        val path: String,
        val size: Long = 0,
        val updatedTime: Long = 0,
        val isFolder: Boolean = false
    )

    /**
     * Files carry size and update time, while folders are kept as names only.
     */
    data class FirebaseFileList(
        val files: List<FirebaseFileItem>,
        val folders: List<String>
    )

    suspend fun listFilesInFirebase(): FirebaseFileList = withContext(Dispatchers.IO) {
        try {
            // Lists a single level: the files directly in radio_stations and the names of its
            // subfolders.
            val listResult = storageRef.listAll().await()
            val files = mutableListOf<FirebaseFileItem>()
            val folders = mutableListOf<String>()

            for (item in listResult.items) {
                // Метаданные запрашиваются отдельно для размера и для времени изменения
                val size = item.metadata.await().sizeBytes
                val updatedTime = item.metadata.await().updatedTimeMillis
                files.add(FirebaseFileItem(
                    name = item.name,
                    path = item.path,
                    size = size,
                    updatedTime = updatedTime,
                    isFolder = false
                ))
            }

            for (prefix in listResult.prefixes) {
                folders.add(prefix.name)
            }

            FirebaseFileList(files, folders)
        } catch (e: Exception) {
            // Any failure, including one file's metadata request, discards the whole listing and
            // returns empty lists.
            FirebaseFileList(emptyList(), emptyList())
        }
    }

    suspend fun getFileContent(path: String): String? = withContext(Dispatchers.IO) {
        return@withContext try {
            // The path is resolved under radio_stations, for example genres/Rock.json.
            val fileRef = storageRef.child(path)
            val bytes = fileRef.getBytes(Long.MAX_VALUE).await()
            val content = String(bytes)
            // Text longer than 10,000 characters is cut to its first 10,000 and marked, but the
            // download itself is not limited.
            if (content.length > 10000) {
                content.substring(0, 10000) + "\n... (файл обрезан)"
            } else {
                content
            }
        } catch (e: Exception) {
            null
        }
    }

    suspend fun deleteFileFromFirebase(path: String): Boolean = withContext(Dispatchers.IO) {
        return@withContext try {
            val fileRef = storageRef.child(path)
            // Returns true only after the delete completes, and a missing file or a refused
            // request returns false.
            fileRef.delete().await()
            true
        } catch (e: Exception) {
            false
        }
    }

    suspend fun getFileSize(path: String): Long = withContext(Dispatchers.IO) {
        return@withContext try {
            val fileRef = storageRef.child(path)
            val metadata = fileRef.metadata.await()
            metadata.sizeBytes
        } catch (e: Exception) {
            // 0 stands for both an empty file and a failed metadata request.
            0L
        }
    }
}
