/*
 * Writes the chosen genre under a key built inline, without using any StorageManager member.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey

internal fun saveSelectedGenre(preferences: MutablePreferences, genre: String) {
    preferences[stringPreferencesKey("selected_genre")] = genre
}
