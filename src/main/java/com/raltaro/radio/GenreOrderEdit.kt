/*
 * Overwrites the genre order JSON kept under GENRE_ORDER_KEY.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun StorageManager.genreOrderEdit(prefs: MutablePreferences, json: String) {
        prefs[GENRE_ORDER_KEY] = json
    }
