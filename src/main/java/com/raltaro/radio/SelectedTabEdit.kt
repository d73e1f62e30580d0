/*
 * Writes one tab name under the manager's SELECTED_TAB_KEY when invoked on mutable preferences.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.MutablePreferences

internal class SelectedTabEdit(
    private val manager: StorageManager,
    private val tabName: String
) {

    /**
     * This replaces any earlier tab name and leaves other keys unchanged.
     */
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[manager.SELECTED_TAB_KEY] = tabName
    }

}
