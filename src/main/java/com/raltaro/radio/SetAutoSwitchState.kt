/*
 * Writes four auto-switch state values into one MutablePreferences, so they all change within the
 * same edit.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setAutoSwitchState(
    manager: StorageManager,
    lastSwitchTime: Long,
    isTrackChanged: Boolean,
    currentTrackName: String,
    isActive: Boolean
) {
    // Each assignment replaces any earlier value stored for its key.
    this[manager.LAST_SWITCH_TIME_KEY] = lastSwitchTime
    this[manager.IS_TRACK_CHANGED_KEY] = isTrackChanged
    this[manager.CURRENT_TRACK_NAME_KEY] = currentTrackName
    this[manager.AUTO_SWITCH_ACTIVE_KEY] = isActive
}
