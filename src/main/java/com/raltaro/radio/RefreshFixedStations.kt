package com.raltaro.radio

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

private suspend fun refreshFixedStations(
    admin: StationNameAdmin,
    context: Context,
    isLoading: MutableState<Boolean>,
    fixedStations: MutableState<Map<String, String>>
) {
    // The flag is reset after both outcomes, and on failure the previous map stays because it is
    // replaced only on success.
    isLoading.value = true
    try {
        val newFixes = admin.loadStationFixes()
        fixedStations.value = newFixes
        Toast.makeText(context, "✅ Обновлено: ${newFixes.size} исправлений", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Toast.makeText(context, "❌ Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
    }
    isLoading.value = false
}
