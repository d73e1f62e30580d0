/*
 * Click callback that adds a track to the blacklist by passing its name, with the player manager,
 * context, message text and two Compose states, to the package-level addToBlacklist.
 */
package com.raltaro.radio

import android.content.Context

import androidx.compose.runtime.MutableState

internal class AddTrackToBlacklistAction(private val track: TrackHistory, private val radioPlayerManager: RadioPlayerManager, private val context: Context, private val addedToBlacklistStr: String, private val pendingTrackForBlacklist: MutableState<String?>, private val showNoFavoritesDialog: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        // Nothing from the track but trackName is passed on.
        com.raltaro.radio.addToBlacklist(radioPlayerManager, context, addedToBlacklistStr, pendingTrackForBlacklist, showNoFavoritesDialog, track.trackName)
    }
}
