/*
 * Adds the name typed into the add dialog to the blacklist, confirms it with a short toast, then
 * closes the dialog.
 */
package com.raltaro.radio

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

class AddTrackJob(
    private val blacklistManager: BlacklistManager,
    private val context: Context,
    private val addedTrackText: String,
    private val newTrackName: MutableState<String>,
    private val showAddDialog: MutableState<Boolean>
){
    fun addTrack() {
        blacklistManager.addToBlacklist(newTrackName.value)
        Toast.makeText(
            context,
            addedTrackText.format(newTrackName.value),
            Toast.LENGTH_SHORT).show()
        showAddDialog. value = false
        // Reset only after the blacklist add and the toast have read the name, so the next dialog
        // opens empty.
        newTrackName.value = ""
    }
}
