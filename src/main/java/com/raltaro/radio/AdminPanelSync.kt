/*
 * Uploads the full database to Firebase storage, shows its progress in Compose state, and then
 * reloads the station lists and the file listing. On failure the status becomes an error and the
 * dialog stays open, and the syncing flag is cleared on either outcome.
 */
package com.raltaro.radio

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

suspend fun runFullSync(
    firebaseStorage: FirebaseStorageManager,
    viewModel: MainViewModel,
    context: Context,
    syncProgress: MutableState<String>,
    syncPercent: MutableState<Int>,
    syncStatus: MutableState<SyncStatus>,
    fileList: MutableState<FirebaseStorageManager.FirebaseFileList>,
    showSyncDialog: MutableState<Boolean>,
    isSyncing: MutableState<Boolean>
) {
    try {
        // Each progress message sets the text, but the percentage moves only for messages that
        // name a known stage.
        firebaseStorage.syncFullDatabaseToFirebase { progress ->
            syncProgress.value = progress
            setSyncPercent(progress, syncPercent)
        }

        syncProgress.value = "✅ Синхронизация завершена успешно!"
        syncStatus.value = SyncStatus.SUCCESS
        syncPercent.value = 100

        // These calls run only after the upload returns, and a failure in any of them also lands
        // in the error branch.
        viewModel.loadStationsByGenre(true)
        viewModel.loadTopStations()

        val allFiles = firebaseStorage.listFilesInFirebase()
        fileList.value = allFiles

        Toast.makeText(context, "✅ База данных синхронизирована", Toast.LENGTH_LONG).show()
        showSyncDialog.value = false
    } catch (e: Exception) {
        syncProgress.value = "❌ Ошибка: ${e.message}"
        syncStatus.value = SyncStatus.ERROR
        Toast.makeText(context, "❌ Ошибка: ${e.message}", Toast.LENGTH_LONG).show()
    } finally {
        // Placed in finally, so the flag resets after success and after failure alike.
        isSyncing.value = false
    }
}

// Approximate completion percentage from the stage named in the progress message
fun setSyncPercent(progress: String, syncPercent: MutableState<Int>) {
    // The first matching branch wins, so "Группировка ..." gives 60; an unmatched message leaves
    // the percentage unchanged.
    when {
        progress.contains("Скачивание") -> syncPercent.value = 20
        progress.contains("Сохранение всех") -> syncPercent.value = 40
        progress.contains("Группировка") -> syncPercent.value = 60
        progress.contains("Сохранение жанров") -> syncPercent.value = 80
        progress.contains("Сохранение списка") -> syncPercent.value = 90
        progress.contains("завершена") -> syncPercent.value = 100
    }
}
