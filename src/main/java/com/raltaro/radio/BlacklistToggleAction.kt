/*
 * Click action that toggles a track's blacklist status, but only when at least two favorites
 * exist. With fewer favorites, it stores the track name and opens a dialog instead. A blacklisted
 * track is removed at once: the callback is notified, a removal snackbar is shown and the history
 * is reloaded. Otherwise it only shows an "adding" snackbar and records the pending name; the
 * track is not put on the blacklist here.
 */
package com.raltaro.radio

import android.content.Context

import androidx.compose.runtime.MutableState

class BlacklistToggleAction(
    private val track: TrackHistory,
    private val favoritesManager: FavoritesManager,
    private val blacklistManager: BlacklistManager?,
    private val pendingTrackForBlacklist: MutableState<String?>,
    private val showNoFavoritesDialog: MutableState<Boolean>,
    private val onTrackUnblacklisted: (String) -> Unit,
    private val useRussianStrings: Boolean,
    private val context: Context,
    private val playlistManager: PlaylistManager,
    private val stationId: String,
    private val addingToBlacklistText: String,
    private val snackbarMessage: MutableState<String>,
    private val snackbarTrackName: MutableState<String>,
    private val snackbarIsAdding: MutableState<Boolean>,
    private val snackbarVisible: MutableState<Boolean>,
    private val historyList: MutableState<List<TrackHistory>>,
    private val needScrollToStart: MutableState<Boolean>,
    private val pendingTrackName: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Example: with one favorite, 1 < 2, so the track is parked in pendingTrackForBlacklist
        // and nothing else changes.
        if (favoritesManager.getFavorites().size < 2) {
            pendingTrackForBlacklist.value = track.trackName
            showNoFavoritesDialog.value = true
            return
        }
        // With a null manager, the action does nothing beyond the favorites check.
        if (blacklistManager != null) {
            if (blacklistManager.isTrackBlacklisted(track.trackName)) {
                blacklistManager.removeFromBlacklist(track.trackName)
                onTrackUnblacklisted(track.trackName)
                snackbarMessage.value = if (useRussianStrings) "✅ Удалено из чёрного списка" else context.getString(R.string.removed_from_blacklist)
                snackbarTrackName.value = track.trackName
                snackbarIsAdding.value = false
                snackbarVisible.value = true
                // Reloading the history after removal keeps the list state in step with the
                // change.
                val freshHistory = playlistManager.getStationHistory(stationId)
                updateHistory(historyList, needScrollToStart, freshHistory)
            } else {
                snackbarMessage.value = if (useRussianStrings) "⏳ Добавление в чёрный список..." else addingToBlacklistText
                snackbarTrackName.value = track.trackName
                snackbarIsAdding.value = true
                // This is the state whose value delayThenBlacklistAndSwitch reads when it is given
                // the same state.
                pendingTrackName.value = track.trackName
                snackbarVisible.value = true
            }
        }
    }
}
