/*
 * Builds a click callback that selects a file, hides the content view and loads its text in a
 * coroutine.
 */
package com.raltaro.radio

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun fileClickAction(
    file: FirebaseStorageManager.FirebaseFileItem,
    scope: CoroutineScope,
    selectedFile: MutableState<FirebaseStorageManager.FirebaseFileItem?>,
    showContent: MutableState<Boolean>,
    manager: FirebaseStorageManager,
    context: Context,
    fileContent: MutableState<String>
): () -> Unit = {
    selectedFile.value = file
    showContent.value = false
    scope.launch {
        // showContent returns to true only if loading succeeds; a failure leaves it hidden.
        loadFileContent(manager, file, context, fileContent, showContent)
    }
}
