package com.raltaro.radio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/**
 * Writing the state's value recomposes whatever reads it, such as the dialog this flag shows.
 */
private fun setBlacklistFlag(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}


/**
 * Reading the value inside composition subscribes the caller to later changes.
 */
private fun blacklistStringValue(state: MutableState<String>): String {
    return state.value
}
// ── Top Bar ──────────────────────────────────────────────────────────────
// With isRussian set, the built-in Russian labels are shown instead of the given strings.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BlacklistTopBar(
    sizes: AdaptedSizes,
    isRussian: Boolean,
    labelBlacklist: String,
    onBack: () -> Unit,
    cdBack: String,
    showAddDialog: MutableState<Boolean>,
    cdAdd: String,
    blacklist: State<List<String>>,
    showClearAllDialog: MutableState<Boolean>,
    cdClearAll: String
) {
    TopAppBar(
        title = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(sizes.dp(2)),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // No content description, because the title text beside it already carries the
                // label for screen readers.
                Icon(Icons.Default.Block, contentDescription = null, modifier = Modifier.size(sizes.dp(24)), tint = AppColors.error)
                Text(
                    if (isRussian) "Чёрный список" else labelBlacklist,
                    color = Color.White, fontSize = sizes.sp(20), fontWeight = FontWeight.Bold
                )
            }
        },
        navigationIcon = {
            IconButton(onClick = onBack) {
                // The auto-mirrored arrow flips in right-to-left layouts, so it still points
                // toward the back edge.
                Icon(Icons.AutoMirrored.Filled.ArrowBack, if (isRussian) "Назад" else cdBack, modifier = Modifier.size(sizes.dp(24)), tint = Color.White)
            }
        },
        actions = {
            IconButton(onClick = { setAddDialogVisible(showAddDialog, true) }) {
                Icon(Icons.Default.Add, contentDescription = if (isRussian) "Добавить" else cdAdd, modifier = Modifier.size(sizes.dp(24)), tint = Color.White)
            }
            if (blacklistEntries(blacklist).isNotEmpty()) {
                // The clear-all button appears only while the blacklist has entries, so its dialog
                // can't be opened on an empty list; reading the State here recomposes the bar when
                // the list changes.
                IconButton(onClick = { setBlacklistFlag(showClearAllDialog, true) }) {
                    Icon(Icons.Default.Delete, contentDescription = if (isRussian) "Очистить" else cdClearAll, modifier = Modifier.size(sizes.dp(24)), tint = AppColors.error)
                }
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = AppColors.surface)
    )
}
