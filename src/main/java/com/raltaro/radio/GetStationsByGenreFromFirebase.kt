/*
 * Downloads one genre's JSON station list from Firebase Storage, parses it with the manager's Gson
 * and returns one page of it. Any failure yields null instead of an exception.
 */
package com.raltaro.radio

import com.google.gson.reflect.TypeToken
import com.raltaro.radio.data.RadioStation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

internal suspend fun getStationsByGenreFromFirebase(
    genre: String,
    manager: FirebaseStorageManager,
    offset: Int,
    limit: Int
): List<RadioStation>? = withContext(Dispatchers.IO) {
    try {
        // The genre is normalized into a file name, e.g. "Hip Hop/Rap" becomes "hip_hop_rap", read
        // from genres/hip_hop_rap.json.
        val safeGenre = genre.lowercase().replace(" ", "_").replace("/", "_")
        val genreRef = manager.storageRef.child("genres/${safeGenre}.json")

        // Скачиваем с Firebase
        val maxSize = Long.MAX_VALUE
        val bytes = genreRef.getBytes(maxSize).await()
        val json = String(bytes)

        // Парсим
        val type = object : TypeToken<List<RadioStation>>() {}.type
        val allStations = manager.gson.fromJson<List<RadioStation>>(json, type)

        // Пагинация
        val toIndex = minOf(offset + limit, allStations.size)
        // With 25 stations, offset 20 and limit 10 give indices 20 until 25. An offset past the
        // end throws, which yields null below.
        allStations.subList(offset, toIndex)

    } catch (e: Exception) {
        null
    }
}
