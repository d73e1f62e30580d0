/*
 * Looks up StorageManager's SELECTED_LANGUAGE_KEY in each Preferences snapshot and emits the
 * stored value, or "system" when nothing is stored, so every snapshot yields exactly one string.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SelectedLanguageFlowCollector(private val collector: FlowCollector<String>, private val storageManager: StorageManager) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val s = value[storageManager.SELECTED_LANGUAGE_KEY]
        val selectedLanguage = s ?: "system"
        collector.emit(selectedLanguage)
    }
}
