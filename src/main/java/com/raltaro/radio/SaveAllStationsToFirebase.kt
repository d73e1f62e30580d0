/*
 * Serializes the whole station list with the manager's Gson and uploads it as all_stations.json
 * with a JSON content type. Errors are swallowed, so callers cannot tell whether the upload
 * succeeded.
 */
package com.raltaro.radio

import com.google.firebase.storage.StorageMetadata
import com.raltaro.radio.data.RadioStation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

internal suspend fun saveAllStationsToFirebase(
    stations: List<RadioStation>,
    manager: FirebaseStorageManager
): Unit = withContext(Dispatchers.IO) {
    try {
        val json = manager.gson.toJson(stations)
        val allStationsRef = manager.storageRef.child("all_stations.json")
        val metadata = StorageMetadata.Builder()
            .setContentType("application/json")
            .build()

        // await suspends until the upload task completes, so an upload failure is thrown here and
        // caught below.
        allStationsRef.putBytes(json.toByteArray(), metadata).await()
    } catch (e: Exception) {
        // Игнорируем ошибку
    }
}
