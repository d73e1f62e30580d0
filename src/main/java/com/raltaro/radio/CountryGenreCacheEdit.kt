/*
 * Stores a JSON string under a caller-chosen string key and stamps the current epoch-millisecond
 * time under that key plus "_time", so key "k" also writes "k_time".
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

internal suspend fun countryGenreCacheEdit(prefs: MutablePreferences, key: String, json: String) {
        prefs[stringPreferencesKey(key)] = json
        prefs[longPreferencesKey("${key}_time")] = System.currentTimeMillis()
    }
