/*
 * Clears the Firebase storage cache and then the MyServerApi cache. It shows a Russian or English
 * toast for success or failure, chosen by useRussianStrings.
 */
package com.raltaro.radio

import android.content.Context
import android.widget.Toast

/**
 * Функция для очистки всех кэшей с уведомлением (тосты)
 */
internal suspend fun clearAllCacheAndNotify(
    context: Context,
    useRussianStrings: Boolean,
    settingsCacheCleared: String
) {
    try {
        val firebaseStorage = FirebaseStorageManager(context)
        firebaseStorage.clearAllCache()
        // If either clear call throws, the success toast is skipped and the error toast is shown
        // instead.
        MyServerApi(context).clearCache()

        val message = if (useRussianStrings) {
            "✅ Кэш очищен"
        } else {
            settingsCacheCleared
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        val errorMsg = if (useRussianStrings) {
            "❌ Ошибка: ${e.message}"
        } else {
            "❌ Error: ${e.message}"
        }
        Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show()
    }
}
