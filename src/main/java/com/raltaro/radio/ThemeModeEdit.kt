/*
 * Writes the given mode string under THEME_MODE_KEY when invoked on mutable preferences.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.MutablePreferences

internal class ThemeModeEdit(
    private val manager: StorageManager,
    private val mode: String,
) {

    /**
     * This replaces any earlier mode, and the string is stored as given.
     */
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[manager.THEME_MODE_KEY] = mode
    }

}
