package com.raltaro.radio

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.PreferencesKeys

/**
 * The key is built inline, so readers must use the same "selected_genre" name.
 */
internal fun saveSelectedGenre(preferences: MutablePreferences, genre: String) {
    preferences[PreferencesKeys.stringKey("selected_genre")] = genre
}
