/*
 * Fetches database statistics from FirebaseStorageManager into Compose state. It keeps isLoading
 * true while the call runs and shows any failure as a short toast instead of rethrowing.
 */
package com.raltaro.radio

import android.content.Context
import android.widget.Toast

/**
 * Функция загрузки статистики кэша
 */
internal suspend fun loadCacheStats(
    firebaseStorage: FirebaseStorageManager,
    context: Context,
    useRussianStrings: Boolean,
    errorToastStr: String,
    isLoading: androidx.compose.runtime.MutableState<Boolean>,
    stats: androidx.compose.runtime.MutableState<Map<String, Any>?>,
    showStats: androidx.compose.runtime.MutableState<Boolean>
) {
    isLoading.value = true

    try {
        val cacheStats = firebaseStorage.getDatabaseStats()
        stats.value = cacheStats
        // Toggles rather than sets, so a second successful call hides the stats again.
        showStats.value = !showStats.value
    } catch (e: Exception) {
        // errorToastStr is used only in the English branch, as a prefix to the exception message.
        val errorMsg = if (useRussianStrings) {
            "❌ Ошибка: ${e.message}"
        } else {
            "$errorToastStr${e.message}"
        }
        Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show()
    }

    isLoading.value = false
}
