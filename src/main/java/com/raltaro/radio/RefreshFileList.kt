/*
 * Reloads the file listing into shared state, reports the outcome by toast, then clears the
 * loading flag.
 */
package com.raltaro.radio

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

suspend fun refreshFileList(
    manager: FirebaseStorageManager,
    context: Context,
    fileList: MutableState<FirebaseStorageManager.FirebaseFileList>,
    isLoadingFiles: MutableState<Boolean>
) {
    try {
        val newList = manager.listFilesInFirebase()
        fileList.value = newList
        Toast.makeText(context, "✅ Список обновлен", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Toast.makeText(context, "❌ Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
    }

    // Cleared after the try, so the loading indicator stops whether the listing succeeded or threw
    // an Exception.
    isLoadingFiles.value = false

}
