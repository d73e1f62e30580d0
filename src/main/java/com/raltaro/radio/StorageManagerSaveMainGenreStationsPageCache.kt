/*
 * Stores one page of genre-station JSON under its own key and stamps the write time, so each
 * cached page has its own age.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey

internal fun saveMainGenreStationsPageCache(preferences: MutablePreferences, key: String, json: String) {
    preferences[stringPreferencesKey(key)] = json
    // Write time of the cached value, kept under "<key>_time"
    preferences[longPreferencesKey("${key}_time")] = System.currentTimeMillis()
}
