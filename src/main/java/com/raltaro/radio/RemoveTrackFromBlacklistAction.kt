package com.raltaro.radio

import android.content.Context
import android.widget.Toast

internal class RemoveTrackFromBlacklistAction(private val radioPlayerManager: RadioPlayerManager, private val trackName: String, private val context: Context, private val blacklistRemovedStr: String) : Function0<Unit> {
    override fun invoke() {
        // The toast shows whether or not the track was in the blacklist.
        radioPlayerManager.blacklistManager.removeFromBlacklist(trackName)
        Toast.makeText(context, "$blacklistRemovedStr: $trackName", Toast.LENGTH_SHORT).show()
    }
}
