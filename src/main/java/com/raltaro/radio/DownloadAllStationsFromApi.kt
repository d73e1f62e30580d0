package com.raltaro.radio

import com.google.gson.reflect.TypeToken
import com.raltaro.radio.data.RadioStation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Runs on Dispatchers.IO because execute() blocks the calling thread until the response arrives.
 */
internal suspend fun downloadAllStationsFromApi(
    manager: FirebaseStorageManager,
    onProgress: (String) -> Unit
): List<RadioStation> = withContext(Dispatchers.IO) {
    try {
        onProgress("📥 Скачивание https://de1.api.radio-browser.info/json/stations...")

        val request = Request.Builder()
            .url("https://de1.api.radio-browser.info/json/stations")
            .header("User-Agent", "Android App 1.0")
            .build()

        val response = manager.okHttpClient.newCall(request).execute()

        if (response.isSuccessful) {
            response.body?.string()?.let { json ->
                val type = object : TypeToken<List<RadioStation>>() {}.type
                manager.gson.fromJson<List<RadioStation>>(json, type)
            } ?: throw Exception("Пустой ответ")
        } else {
            response.close()
            throw Exception("Ошибка загрузки: ${response.code}")
        }
    } catch (e: Exception) {
        // Если не получилось, пробуем по жанрам
        onProgress("⚠️ Альтернативная загрузка по жанрам...")
        // Any failure above ends up here: network error, non-2xx code, missing body or bad JSON.
        // That exception is not passed on; a failed genre download below reaches the caller.
        manager.downloadStationsByGenre(onProgress)
    }
}
