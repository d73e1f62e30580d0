/*
 * Stores the recent-stations list as serialized JSON, replacing the previous list.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.MutablePreferences

internal fun StorageManager.saveRecentStations(preferences: MutablePreferences, json: String) {
    preferences[RECENT_STATIONS_KEY] = json
}
