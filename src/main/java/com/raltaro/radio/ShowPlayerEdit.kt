/*
 * Stores the given show flag under SHOW_PLAYER_KEY when invoked on mutable preferences.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.MutablePreferences

internal class ShowPlayerEdit(
    private val manager: StorageManager,
    private val show: Boolean
) {

    /**
     * This replaces any earlier flag under that key.
     */
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[manager.SHOW_PLAYER_KEY] = show
    }

}
