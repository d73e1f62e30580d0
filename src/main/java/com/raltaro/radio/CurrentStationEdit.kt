/*
 * Records the current station's JSON under CURRENT_STATION_KEY, replacing any earlier value.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun StorageManager.currentStationEdit(prefs: MutablePreferences, json: String) {
        prefs[CURRENT_STATION_KEY] = json
    }
