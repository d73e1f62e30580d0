package com.raltaro.radio

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

suspend fun loadFileContent(
    manager: FirebaseStorageManager,
    file: FirebaseStorageManager.FirebaseFileItem,
    context: Context,
    fileContent: MutableState<String>,
    showContent: MutableState<Boolean>
) {
    try {
        // Only the file name is kept on the item, so the storage path is rebuilt here under
        // radio_stations.
        val content = manager.getFileContent("radio_stations/${file.name}")
        // A null result still opens the viewer, showing the placeholder text; only an exception
        // leaves showContent unchanged.
        fileContent.value = content ?: "❌ Не удалось загрузить файл"
        showContent.value = true
    } catch (e: Exception) {
        Toast.makeText(context, "❌ Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
