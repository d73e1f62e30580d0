/*
 * Saves the JSON under the given key, then records when it was written as epoch milliseconds in a
 * separate long entry named key + "_time".
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

internal suspend fun countryGenreListEdit(prefs: MutablePreferences, key: String, json: String) {
        prefs[stringPreferencesKey(key)] = json
        prefs[longPreferencesKey("${key}_time")] = System.currentTimeMillis()
    }
