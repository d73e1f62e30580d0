/*
 * Puts the order JSON under a caller-supplied key and the write moment, from
 * System.currentTimeMillis, under the same key with "_time" appended.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

internal suspend fun countryOrderEdit(prefs: MutablePreferences, key: String, json: String) {
        prefs[stringPreferencesKey(key)] = json
        prefs[longPreferencesKey("${key}_time")] = System.currentTimeMillis()
    }
