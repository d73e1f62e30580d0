/*
 * Shows the current station's track history with per-row actions, and runs the dialogs for
 * blacklisting. addToBlacklist either adds the track and shows a toast, or stores the track and
 * raises the not-enough-favourites flag. The wrapper owns four pieces of remembered dialog state
 * and passes them to PlaylistContent, which builds each row. The dialogs below read and clear that
 * same state.
 */
package com.raltaro.radio

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

/**
 * Blacklisting needs at least two favourites, so auto-switch still has a station to go to. With
 * fewer, the track name is kept and the dialog is opened instead.
 */
fun addToBlacklist(
    radioPlayerManager: RadioPlayerManager,
    context: Context,
    addedToBlacklistStr: String,
    pendingTrackForBlacklist: MutableState<String?>,
    showNoFavoritesDialog: MutableState<Boolean>,
    trackName: String
) {
    if (radioPlayerManager.favoritesManager.getFavorites().size < 2) {
        pendingTrackForBlacklist.value = trackName
        showNoFavoritesDialog.value = true
        return
    }
    // The toast appears only when the blacklist manager returns true.
    if (radioPlayerManager.blacklistManager.addToBlacklist(trackName)) {
        Toast.makeText(context, addedToBlacklistStr, Toast.LENGTH_SHORT).show()
    }
}

// История треков текущей станции: строки с действиями и диалоги чёрного списка.
@Composable
fun TrackHistorySectionWrapper(
    playerManager: RadioPlayerManager,
    source: String,
    isUnknown: Boolean,
    onOpenHistory: () -> Unit,
    currentTrack: String
) {
    val context = LocalContext.current
    val sizes = rememberAdaptedSizes()
    // Collecting the player state makes this composable recompose whenever the current station or
    // favourites change.
    val state = playerManager.state.collectAsState().value
    // Without a current station the function returns early, so neither the list nor any dialog is
    // shown.
    val station = state.currentStation ?: return
    val blacklist = playerManager.blacklistManager.blacklist.collectAsState().value
    // Read again when the track or the blacklist changes
    val history = remember(station.stationuuid, currentTrack, blacklist) {
        playerManager.playlistManager.getStationHistory(station.stationuuid)
    }
    // These four states are shared with the rows through PlaylistContent, so a row action can open
    // the dialogs below.
    val pendingTrackForBlacklist = remember { mutableStateOf<String?>(null) }
    val showNoFavoritesDialog = remember { mutableStateOf(false) }
    val trackToRemoveFromBlacklist = remember { mutableStateOf<TrackHistory?>(null) }
    val showRemoveFromBlacklistDialog = remember { mutableStateOf(false) }
    // isUnknown switches every label to a fixed Russian text instead of the string resource.
    val addedToBlacklistStr = if (isUnknown) "Добавлено в чёрный список" else stringResource(R.string.blacklist_add_track)
    // Recent stations are read again only when the station uuid changes, not on every track
    // change.
    val recentStations = remember(station.stationuuid) { playerManager.storageManager.getRecentStations() }
    // PlaylistContent returns the per-row content that the LazyColumn below calls for each index.
    val itemContent = PlaylistContent(
        history, playerManager, isUnknown, state.favorites, recentStations, context, addedToBlacklistStr, sizes,
        pendingTrackForBlacklist, showNoFavoritesDialog, trackToRemoveFromBlacklist, showRemoveFromBlacklistDialog
    )

    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(sizes.dp(4))) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = if (isUnknown) "История треков" else stringResource(R.string.track_info),
                color = AppColors.onSurface,
                fontSize = sizes.sp(15),
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f)
            )
            TextButton(onClick = onOpenHistory) {
                Text("${history.size}", color = AppColors.primary)
            }
        }
        LazyColumn(
            modifier = Modifier.fillMaxWidth().heightIn(max = sizes.dp(240)),
            verticalArrangement = Arrangement.spacedBy(sizes.dp(4))
        ) {
            // The key joins source, timestamp and index, for example "main_1700_2", so entries
            // with equal timestamps still get distinct keys.
            items(history.size, key = { "${source}_${history[it].timestamp}_$it" }) { index ->
                itemContent(this, index)
            }
        }
    }

    // The OK button clears the stored track as well as the flag, but an outside tap only hides the
    // dialog.
    if (showNoFavoritesDialog.value) {
        AlertDialog(
            onDismissRequest = { showNoFavoritesDialog.value = false },
            text = {
                Text(if (isUnknown) "Добавьте в избранное хотя бы две станции" else stringResource(R.string.auto_switch_single_favorite))
            },
            confirmButton = {
                TextButton(onClick = {
                    showNoFavoritesDialog.value = false
                    pendingTrackForBlacklist.value = null
                }) { Text(stringResource(R.string.ok)) }
            }
        )
    }
    // The track is read into a local value so the dialog and its click handler use one non-null
    // value.
    val trackToRemove = trackToRemoveFromBlacklist.value
    // The dialog needs both the flag and a chosen track, so a flag without a track shows nothing.
    if (showRemoveFromBlacklistDialog.value && trackToRemove != null) {
        AlertDialog(
            onDismissRequest = { showRemoveFromBlacklistDialog.value = false },
            title = { Text(if (isUnknown) "Убрать из чёрного списка?" else stringResource(R.string.remove_from_blacklist_title)) },
            text = { Text(trackToRemove.trackName) },
            confirmButton = {
                TextButton(onClick = {
                    RemoveTrackFromBlacklistAction(
                        playerManager, trackToRemove.trackName, context,
                        if (isUnknown) "Удалено из чёрного списка" else context.getString(R.string.removed_from_blacklist)
                    ).invoke()
                    showRemoveFromBlacklistDialog.value = false
                    trackToRemoveFromBlacklist.value = null
                }) { Text(stringResource(R.string.remove)) }
            },
            dismissButton = {
                TextButton(onClick = { showRemoveFromBlacklistDialog.value = false }) {
                    // Cancel only hides the dialog and leaves the chosen track in place.
                    Text(stringResource(R.string.cancel))
                }
            }
        )
    }
}
