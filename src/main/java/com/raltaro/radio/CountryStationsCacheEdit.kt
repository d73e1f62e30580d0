/*
 * Caches station JSON under the given key alongside a long timestamp at key + "_time", letting
 * readers judge how old the cached entry is.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

internal suspend fun countryStationsCacheEdit(prefs: MutablePreferences, key: String, json: String) {
        prefs[stringPreferencesKey(key)] = json
        prefs[longPreferencesKey("${key}_time")] = System.currentTimeMillis()
    }
