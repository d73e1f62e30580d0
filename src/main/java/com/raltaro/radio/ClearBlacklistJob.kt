/*
 * Empties the blacklist, shows blacklistClearedText as a short toast, then hides the clear dialog.
 */
package com.raltaro.radio

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

class ClearBlacklistJob(
    private val blacklistManager: BlacklistManager,
    private val context: Context,
    private val blacklistClearedText: String,
    private val showClearDialog: MutableState<Boolean>
){
    fun clearBlacklist() {
        blacklistManager.clearBlacklist()
        Toast.makeText(
            context,
            blacklistClearedText,
            Toast.LENGTH_SHORT
        ).show()
        // The dialog is hidden only after the clear call has returned.
        showClearDialog. value = false
    }
}
