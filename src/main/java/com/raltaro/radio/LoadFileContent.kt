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
        // The listed items lie directly under radio_stations, and getFileContent takes paths
        // relative to it.
        val content = manager.getFileContent(file.name)
        // A null result still opens the viewer, showing the placeholder text; only an exception
        // leaves showContent unchanged.
        fileContent.value = content ?: "❌ Не удалось загрузить файл"
        showContent.value = true
    } catch (e: Exception) {
        Toast.makeText(context, "❌ Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
