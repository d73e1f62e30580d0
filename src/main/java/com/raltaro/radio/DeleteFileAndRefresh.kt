/*
 * Deletes one file from storage and reloads the listing into shared state, reporting the outcome
 * by toast.
 */
package com.raltaro.radio

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

suspend fun deleteFileAndRefresh(
    manager: FirebaseStorageManager,
    file: FirebaseStorageManager.FirebaseFileItem,
    context: Context,
    fileList: MutableState<FirebaseStorageManager.FirebaseFileList>
) {
    try {
        manager.deleteFileFromFirebase(file.name)
        Toast.makeText(context, "✅ Файл удален", Toast.LENGTH_SHORT).show()
        // Reached only after deletion succeeds; a failure here shows an error toast even though
        // the file is gone.
        val newList = manager.listFilesInFirebase()
        fileList.value = newList
    } catch (e: Exception) {
        Toast.makeText(context, "❌ Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
