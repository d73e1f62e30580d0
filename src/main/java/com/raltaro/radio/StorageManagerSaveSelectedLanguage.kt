/*
 * Saves the selected language string into the caller's preferences, overwriting the previous
 * choice.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.MutablePreferences

internal fun StorageManager.saveSelectedLanguage(preferences: MutablePreferences, language: String) {
    preferences[SELECTED_LANGUAGE_KEY] = language
}
