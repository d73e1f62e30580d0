/*
 * Records whether playback is active by writing the flag into the preferences object passed by the
 * caller.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.MutablePreferences

internal fun StorageManager.saveIsPlaying(preferences: MutablePreferences, isPlaying: Boolean) {
    preferences[IS_PLAYING_KEY] = isPlaying
}
