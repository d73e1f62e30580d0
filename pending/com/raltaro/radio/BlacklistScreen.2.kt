package com.raltaro.radio

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ==========================================
// EXTRACTED UI COMPONENTS
// ==========================================

@Composable
fun RowScope.clearSearchLabel(isRu: Boolean, text: String, sizes: AdaptedSizes) {
    // When isRu is true the passed text is ignored and the Russian label is shown instead; the
    // same rule holds for every label in this file.
    Text(
        text = if (isRu) "Очистить поиск" else text,
        fontSize = sizes.sp(14)
    )
}

/**
 * An empty query is the "no search" state.
 */
fun clearSearchClick(searchText: MutableState<String>) {
    searchText.value = ""
}

fun LazyListScope.blacklistItems(
    filteredList: List<String>,
    scope: CoroutineScope,
    manager: BlacklistManager,
    context: Context,
    blockedText: String,
    isRu: Boolean,
    sizes: AdaptedSizes,
    currentBlacklist: State<List<String>>,
    totalText: String
) {
    // Station names serve as list keys, so filteredList must not contain the same name twice;
    // Compose rejects duplicate keys in one lazy list.
    items(filteredList, key = { it }) { station ->
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(sizes.dp(12)),
            colors = CardDefaults.cardColors(containerColor = AppColors.surfaceVariant),
            elevation = CardDefaults.cardElevation(defaultElevation = sizes.dp(1))
        ) {
            Row(
                modifier = Modifier.padding(sizes.dp(12)).fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // Takes the width left after the delete button, so the button keeps its fixed 30
                // dp size.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.weight(1f)
                ) {
                    // A 16 dp corner radius on a 32 dp box makes the icon background a full
                    // circle.
                    Box(
                        modifier = Modifier.size(sizes.dp(32)).clip(RoundedCornerShape(sizes.dp(16)))
                            .background(AppColors.error.copy(0.2f)),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            Icons.Default.Block,
                            contentDescription = null,
                            tint = AppColors.error,
                            modifier = Modifier.size(sizes.dp(18))
                        )
                    }
                    Spacer(Modifier.width(sizes.dp(12)))
                    // Weighting the text column lets a long name ellipsize on one line instead of
                    // pushing the delete button out of the row.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = station,
                            color = AppColors.onSurface,
                            fontSize = sizes.sp(14),
                            fontWeight = FontWeight.Medium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        Text(
                            text = if (isRu) "Заблокировано" else blockedText,
                            color = AppColors.error.copy(0.8f),
                            fontSize = sizes.sp(10)
                        )
                    }
                }
                // Removal runs in the caller's scope; this handler never edits filteredList, so
                // the row stays until the list passed in changes.
                IconButton(
                    onClick = { scope.launch { manager.removeFromBlacklist(context, station) } },
                    modifier = Modifier.size(sizes.dp(30))
                ) {
                    Icon(
                        Icons.Default.Delete,
                        contentDescription = null,
                        tint = AppColors.error.copy(0.8f),
                        modifier = Modifier.size(sizes.dp(18))
                    )
                }
            }
        }
    }

    // Footer showing how many entries match the search out of the whole list
    if (filteredList.size != currentBlacklist.value.size) {
        // Appears only while the search hides some entries; with an empty search both sizes match
        // and no footer is added.
        item {
            // totalText needs two integer placeholders in this order, shown then total: "%d of %d"
            // with 3 matches out of 10 gives "3 of 10".
            Text(
                text = String.format(totalText, filteredList.size, currentBlacklist.value.size),
                color = AppColors.onSurfaceVariant.copy(0.7f),
                fontSize = sizes.sp(11),
                modifier = Modifier.fillMaxWidth().padding(vertical = sizes.dp(8))
            )
        }
    }
}

// ==========================================
// ADD TO BLACKLIST DIALOG FUNCTIONS
// ==========================================

fun resetState(showDialog: MutableState<Boolean>, stationName: MutableState<String>) {
    // Clears the typed name as well as closing the dialog, so the next opening starts with an
    // empty field.
    showDialog.value = false
    stationName.value = ""
}

fun onNameChange(stationName: MutableState<String>, newValue: String) {
    stationName.value = newValue
}

@Composable
fun addToBlacklistButton(sizes: AdaptedSizes, isRu: Boolean, uiTextDialogTitle: String) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(sizes.dp(8))
    ) {
        Icon(Icons.Default.Block, contentDescription = null, tint = AppColors.error, modifier = Modifier.size(sizes.dp(24)))
        Text(text = if (isRu) "⊘ Добавить в чёрный список" else uiTextDialogTitle, color = Color.White, fontSize = sizes.sp(18), fontWeight = FontWeight.Bold)
    }
}

@Composable
fun nameFieldColumn(sizes: AdaptedSizes, isRu: Boolean, uiTextDialogHint: String, stationName: MutableState<String>, uiTextDialogPlaceholder: String) {
    Column(verticalArrangement = Arrangement.spacedBy(sizes.dp(8))) {
        Text(text = if (isRu) "Введите название трека:" else uiTextDialogHint, color = AppColors.onSurfaceVariant, fontSize = sizes.sp(13))
        // singleLine keeps Enter from adding line breaks to the name.
        OutlinedTextField(
            value = stationName.value, onValueChange = { onNameChange(stationName, it) },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { searchFieldPlaceholder(isRu, uiTextDialogPlaceholder, sizes) },
            singleLine = true, shape = RoundedCornerShape(sizes.dp(12)),
            colors = TextFieldDefaults.colors(
                focusedTextColor = Color.White, unfocusedTextColor = Color.White,
                focusedContainerColor = AppColors.surfaceVariant, unfocusedContainerColor = AppColors.surfaceVariant,
                cursorColor = AppColors.primary,
                focusedIndicatorColor = AppColors.primary, unfocusedIndicatorColor = Color.Transparent
            )
        )
    }
}
