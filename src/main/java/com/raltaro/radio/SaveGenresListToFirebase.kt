/*
 * Uploads the genre names as a sorted JSON array to genres_list.json. Any error is caught and
 * dropped.
 */
package com.raltaro.radio

import com.google.firebase.storage.StorageMetadata
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

internal suspend fun saveGenresListToFirebase(
    genres: List<String>,
    manager: FirebaseStorageManager
): Unit = withContext(Dispatchers.IO) {
    try {
        // Sorting uses natural string order, e.g. [rock, jazz] is stored as [jazz, rock].
        val json = manager.gson.toJson(genres.sorted())
        val genresRef = manager.storageRef.child("genres_list.json")
        val metadata = StorageMetadata.Builder()
            .setContentType("application/json")
            .build()

        genresRef.putBytes(json.toByteArray(), metadata).await()
    } catch (e: Exception) {
        // Игнорируем ошибку
    }
}
