package com.raltaro.radio

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun ClearButton(
    scope: CoroutineScope,
    manager: BlacklistManager,
    context: Context,
    clearedMessage: String,
    showClearDialog: MutableState<Boolean>,
    isRu: Boolean,
    clear: String,
    sizes: AdaptedSizes
) {
    TextButton(
        onClick = {
            scope.launch {
                // The click only starts the clear in the caller's scope. This handler never resets
                // showClearDialog; closing the dialog is left to clearBlacklist, which receives
                // that state.
                clearBlacklist(manager, context, clearedMessage, showClearDialog)
            }
        },
        colors = ButtonDefaults.textButtonColors(
            contentColor = AppColors.error
        )
    ) {
        // When isRu is true, this hardcoded Russian label is used instead of the resource string,
        // whatever the device locale.
        Text(
            text = if (isRu) "Очистить" else clear,
            fontSize = sizes.sp(14)
        )
    }
}

@Composable
private fun CancelButton(
    showClearDialog: MutableState<Boolean>,
    isRu: Boolean,
    cancel: String,
    sizes: AdaptedSizes
) {
    // Cancel only hides the dialog and leaves the blacklist untouched.
    TextButton(
        onClick = { showClearDialog.value = false }
    ) {
        Text(
            text = if (isRu) "Отмена" else cancel,
            color = AppColors.onSurfaceVariant,
            fontSize = sizes.sp(14)
        )
    }
}

@Composable
fun BlacklistItem(
    trackName: String,
    onRemove: () -> Unit,
    isRu: Boolean = false,
    sizes: AdaptedSizes
) {
    // Each item keeps its own dialog flag across recompositions. It resets to false when the item
    // leaves composition.
    val showDialog = remember { mutableStateOf(false) }
    val cancel = stringResource(R.string.cancel)
    val remove = stringResource(R.string.remove)
    val removeConfirm = stringResource(R.string.remove_from_blacklist_confirm)
    val confirmRemoveTrack = stringResource(R.string.confirm_remove_track)

    // Tapping the entry opens a confirmation dialog before the track is removed
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { showDialog.value = true },
        shape = RoundedCornerShape(sizes.dp(12)),
        colors = CardDefaults.cardColors(
            containerColor = AppColors.surfaceVariant
        )
    ) {
        BlacklistItemCard(sizes, trackName, showDialog, isRu, remove)
    }

    // The dialog exists only while the flag is true. A back press or outside tap clears the flag,
    // which removes it.
    if (showDialog.value) {
        AlertDialog(
            onDismissRequest = { showDialog.value = false },
            confirmButton = {
                BlacklistItemConfirm(trackName, onRemove, showDialog, isRu, remove, sizes)
            },
            dismissButton = {
                BlacklistItemDismiss(showDialog, isRu, cancel, sizes)
            },
            title = {
                BlacklistItemTitle(sizes, isRu, removeConfirm)
            },
            text = {
                BlacklistItemText(sizes, isRu, confirmRemoveTrack, trackName)
            },
            shape = RoundedCornerShape(sizes.dp(20)),
            containerColor = AppColors.surface
        )
    }
}
