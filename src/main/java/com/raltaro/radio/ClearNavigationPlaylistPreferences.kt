/*
 * Clears the stored navigation playlist together with its source, title and timestamp keys in one
 * MutablePreferences edit.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Удаляет плейлист навигации
 */
internal fun StorageManager.clearNavigationPlaylistPreferences(preferences: MutablePreferences) {
    preferences.remove(NAVIGATION_PLAYLIST_KEY)
    preferences.remove(NAVIGATION_SOURCE_KEY)
    preferences.remove(NAVIGATION_TITLE_KEY)
    preferences.remove(NAVIGATION_TIMESTAMP_KEY)
}
