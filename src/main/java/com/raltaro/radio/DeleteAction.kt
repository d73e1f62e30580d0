/*
 * Wraps a file deletion and list refresh in a callback that runs them in a coroutine.
 */
package com.raltaro.radio

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each call of the returned lambda launches a separate coroutine.
 */
fun deleteAction(
    manager: FirebaseStorageManager,
    file: FirebaseStorageManager.FirebaseFileItem,
    scope: CoroutineScope,
    context: Context,
    fileList: MutableState<FirebaseStorageManager.FirebaseFileList>
): () -> Unit = {
    scope.launch {
        deleteFileAndRefresh(manager, file, context, fileList)
    }
}
