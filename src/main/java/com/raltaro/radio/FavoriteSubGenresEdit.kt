/*
 * Replaces the stored favorite sub-genres JSON held under FAVORITE_SUB_GENRES_KEY.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun StorageManager.favoriteSubGenresEdit(prefs: MutablePreferences, json: String) {
        prefs[FAVORITE_SUB_GENRES_KEY] = json
    }
