/*
 * Saves the navigation playlist JSON with its source and title, plus the current time, so all four
 * values describe one saved playlist.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.MutablePreferences

internal fun StorageManager.saveNavigationPlaylist(
    preferences: MutablePreferences,
    json: String,
    source: String,
    title: String
) {
    preferences[NAVIGATION_PLAYLIST_KEY] = json
    preferences[NAVIGATION_SOURCE_KEY] = source
    preferences[NAVIGATION_TITLE_KEY] = title
    preferences[NAVIGATION_TIMESTAMP_KEY] = System.currentTimeMillis()
}
