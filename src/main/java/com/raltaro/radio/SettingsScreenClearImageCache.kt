/*
 * Deletes entries in the app cache directory whose names contain image_cache, coil or okhttp. It
 * counts each one removed in full and toasts that count, or toasts the error.
 */
package com.raltaro.radio

import android.content.Context
import android.widget.Toast

import kotlin.io.deleteRecursively
import kotlin.text.contains

/**
 * Функция для очистки кэша изображений с уведомлением (тосты)
 */
internal fun clearImageAndFolderCache(
    context: Context,
    useRussianStrings: Boolean,
    cacheImageClearedStr: String,
    cacheFoldersStr: String,
    cacheClearErrorStr: String
) {
    try {
        val cacheDir = context.cacheDir
        var deletedCount = 0

        // listFiles returns null when cacheDir cannot be listed, so nothing is deleted and the
        // count stays 0.
        cacheDir.listFiles()?.forEach { dir ->
            if (dir.name.contains("image_cache") ||
                dir.name.contains("coil") ||
                dir.name.contains("okhttp")) {

                // deleteRecursively returns false if any part remains, so partly deleted entries
                // are not counted; matching plain files are deleted too.
                if (dir.deleteRecursively()) {
                    deletedCount++
                }
            }
        }

        val message = if (useRussianStrings) {
            "Кэш изображений очищен (${deletedCount} папок)"
        } else {
            "${cacheImageClearedStr} (${deletedCount} ${cacheFoldersStr})"
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        val errorMsg = if (useRussianStrings) {
            "❌ ${e.message}"
        } else {
            // cacheClearErrorStr is a format pattern, so a "Failed: %s" pattern with message
            // "denied" gives "Failed: denied".
            String.format(cacheClearErrorStr, e.message)
        }
        Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show()
    }
}
