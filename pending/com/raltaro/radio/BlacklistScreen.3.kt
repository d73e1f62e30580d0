package com.raltaro.radio

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Placeholder shown in the track name field of the add dialog.
@Composable
private fun TrackNamePlaceholder(
    isRussian: Boolean,
    placeholderText: String,
    sizes: AdaptedSizes
) {
    // When isRussian is true, the Russian literal is shown and placeholderText is ignored. The
    // other labels in this file work the same way.
    Text(
        text = if (isRussian) "Название трека" else placeholderText,
        color = AppColors.onSurfaceVariant.copy(alpha = 0.7f),
        fontSize = sizes.sp(14)
    )
}

// Confirm button of the add dialog; only active when a track name was entered.
@Composable
private fun AddConfirmButton(
    scope: CoroutineScope,
    manager: BlacklistManager,
    context: Context,
    source: String,
    newTrackText: MutableState<String>,
    showAddDialog: MutableState<Boolean>,
    isRussian: Boolean,
    addText: String,
    sizes: AdaptedSizes
) {
    // enabled repeats the onClick blank check, so a whitespace-only name can never be added.
    TextButton(
        onClick = {
            if (newTrackText.value.isNotBlank()) {
                // Closing and clearing run inside the coroutine after addTrack returns, so if
                // addTrack throws, the dialog stays open with the text kept. The name is trimmed
                // before storing, so surrounding spaces never reach the list.
                scope.launch {
                    manager.addTrack(context, newTrackText.value.trim(), source)
                    newTrackText.value = ""
                    showAddDialog.value = false
                }
            }
        },
        enabled = newTrackText.value.isNotBlank()
    ) {
        // The label colour follows the same blank test as enabled, so the dimmed look always
        // matches the disabled state.
        Text(
            text = if (isRussian) "Добавить" else addText,
            color = if (newTrackText.value.isNotBlank()) AppColors.primary else AppColors.onSurfaceVariant,
            fontSize = sizes.sp(14)
        )
    }
}

// Cancel button of the add dialog: closes it and clears the entered name.
@Composable
private fun AddCancelButton(
    showAddDialog: MutableState<Boolean>,
    newTrackText: MutableState<String>,
    isRussian: Boolean,
    cancelText: String,
    sizes: AdaptedSizes
) {
    TextButton(
        onClick = {
            showAddDialog.value = false
            newTrackText.value = ""
        }
    ) {
        Text(
            text = if (isRussian) "Отмена" else cancelText,
            color = AppColors.onSurfaceVariant,
            fontSize = sizes.sp(14)
        )
    }
}

/**
 * This only hides the confirmation and clears nothing, so it serves as the cancel path.
 */
private fun closeClearConfirm(showConfirmClear: MutableState<Boolean>) {
    showConfirmClear.value = false
}

@Composable
private fun ClearConfirmHeader(
    sizes: AdaptedSizes,
    isRussian: Boolean,
    titleText: String
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(sizes.dp(8))
    ) {
        // contentDescription is null because the title text beside the icon carries the meaning.
        Icon(Icons.Default.Warning, contentDescription = null, tint = AppColors.error, modifier = Modifier.size(sizes.dp(24)))
        Text(if (isRussian) "Очистить чёрный список?" else titleText, color = Color.White, fontSize = sizes.sp(18), fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun ClearConfirmBody(
    sizes: AdaptedSizes,
    isRussian: Boolean,
    questionText: String,
    warningText: String
) {
    Column(verticalArrangement = Arrangement.spacedBy(sizes.dp(8)), horizontalAlignment = Alignment.Start) {
        Text(if (isRussian) "Вы уверены, что хотите удалить все треки из чёрного списка?" else questionText, color = AppColors.onSurfaceVariant, fontSize = sizes.sp(13))
        Text(if (isRussian) "Это действие нельзя отменить!" else warningText, color = AppColors.error, fontSize = sizes.sp(12), fontWeight = FontWeight.Medium)
    }
}
