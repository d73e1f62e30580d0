/*
 * Extension functions on FirebaseStorageManager copy a full station list into Firebase Storage.
 * The sync downloads all stations and uploads the whole list. It then groups them by genre and
 * uploads one JSON file per genre, followed by the list of genre names. Finally it writes a local
 * cache, reporting each stage through onProgress.
 */
package com.raltaro.radio

import com.google.firebase.storage.StorageMetadata
import com.raltaro.radio.data.RadioStation
import kotlinx.coroutines.tasks.await

/**
 * Сохраняет станции для определённого жанра в Firebase Storage
 */
private suspend fun FirebaseStorageManager.saveStationsByGenreToFirebase(
    genre: String,
    stations: List<RadioStation>
) {
    try {
        val jsonString = gson.toJson(stations)
        
        // Example: the genre "Hip Hop/Rap" becomes "hip_hop_rap", so the path is
        // genres/hip_hop_rap.json.
        val fileName = genre.lowercase()
            .replace(" ", "_")
            .replace("/", "_")
        
        val path = "genres/$fileName.json"
        val ref = storageRef.child(path)
        
        val metadata = StorageMetadata.Builder()
            .setContentType("application/json")
            .build()
        
        // Each upload is awaited, so genres are written one at a time; failures are caught below,
        // so one failed genre does not stop the sync loop.
        ref.putBytes(jsonString.toByteArray(), metadata).await()
        
    } catch (e: Exception) {
        // Ошибка сохранения - продолжаем работу
    }
}

/**
 * Полная синхронизация всех станций в Firebase
 */
private suspend fun FirebaseStorageManager.syncFullDatabaseToFirebase(onProgress: (String) -> Unit) {
    try {
        onProgress("📥 Скачивание базы из radio-browser.info...")
        
        // 1. Скачиваем все станции через API
        val stations = downloadAllStationsFromApi(onProgress)
        
        onProgress("💾 Сохранение всех станций...")
        
        // 2. Сохраняем полную базу
        saveAllStationsToFirebase(stations)
        
        onProgress("📊 Группировка по жанрам...")
        
        // 3. Группируем и сохраняем по жанрам
        val genreMap = groupStationsByGenre(stations)
        onProgress("💾 Сохранение жанров (${genreMap.keys.size})...")
        
        var savedCount = 0
        for ((genre, genreStations) in genreMap) {
            saveStationsByGenreToFirebase(genre, genreStations)
            savedCount++
            if (savedCount % 50 == 0) {
                onProgress("💾 Сохранено $savedCount/${genreMap.keys.size} жанров...")
            }
        }
        
        // 4. Сохраняем список жанров
        onProgress("💾 Сохранение списка жанров...")
        saveGenresListToFirebase(genreMap.keys.toList())
        
        // 5. Сохраняем в локальный кэш
        onProgress("💾 Сохранение в локальный кэш...")
        // The local cache is written only after all remote steps return, since a thrown exception
        // skips it.
        val genreList = convertToGenreStations(genreMap)
        saveGenresCache(genreList)
        
        onProgress("✅ Синхронизация завершена!")
        
    } catch (e: Exception) {
        onProgress("❌ Ошибка: ${e.message}")
        // The exception is rethrown after the error message, so the caller also sees the failure.
        throw e
    }
}
