/*
 * Records the current track string under CURRENT_TRACK_KEY, overwriting the previous one.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun StorageManager.currentTrackEdit(prefs: MutablePreferences, track: String) {
        prefs[CURRENT_TRACK_KEY] = track
    }
