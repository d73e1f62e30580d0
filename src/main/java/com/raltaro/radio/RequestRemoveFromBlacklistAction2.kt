/*
 * Writes the track into its Compose state and afterwards sets the remove-from-blacklist dialog
 * flag to true.
 */
package com.raltaro.radio

import androidx.compose.runtime.MutableState

internal class RequestRemoveFromBlacklistAction2(private val track: TrackHistory, private val trackToRemoveFromBlacklist: MutableState<TrackHistory?>, private val showRemoveFromBlacklistDialog: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        trackToRemoveFromBlacklist.value = track
        showRemoveFromBlacklistDialog.value = true
    }
}
