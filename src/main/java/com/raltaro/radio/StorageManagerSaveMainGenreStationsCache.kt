/*
 * Caches genre-station JSON under a caller-chosen key with its write time beside it; for example,
 * key "rock" puts the timestamp under "rock_time".
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey

internal fun saveMainGenreStationsCache(preferences: MutablePreferences, key: String, json: String) {
    preferences[stringPreferencesKey(key)] = json
    // Write time of the cached value, kept under "<key>_time"
    preferences[longPreferencesKey("${key}_time")] = System.currentTimeMillis()
}
