/*
 * Writes one page's JSON under the supplied key and its save time in milliseconds under key +
 * "_time", replacing any earlier pair.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

internal suspend fun countryStationsPageCacheEdit(prefs: MutablePreferences, key: String, json: String) {
        prefs[stringPreferencesKey(key)] = json
        prefs[longPreferencesKey("${key}_time")] = System.currentTimeMillis()
    }
