/*
 * Reads StorageManager's THEME_MODE_KEY from each Preferences snapshot and passes the value on,
 * using "dark" as the theme mode whenever that key is unset.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ThemeModeFlowCollector(private val collector: FlowCollector<String>, private val storageManager: StorageManager) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val s = value[storageManager.THEME_MODE_KEY]
        val themeMode = s ?: "dark"
        collector.emit(themeMode)
    }
}
