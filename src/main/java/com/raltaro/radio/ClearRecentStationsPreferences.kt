/*
 * Removes only the recently played stations list from a MutablePreferences and keeps all other
 * keys.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Удаляет список недавно слушаемых станций
 */
internal fun StorageManager.clearRecentStationsPreferences(preferences: MutablePreferences) {
    preferences.remove(RECENT_STATIONS_KEY)
}
