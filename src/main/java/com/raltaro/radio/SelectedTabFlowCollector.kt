/*
 * Emits the value stored under StorageManager's SELECTED_TAB_KEY for every Preferences snapshot,
 * falling back to "FAVORITES" when that key has no entry.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SelectedTabFlowCollector(private val collector: FlowCollector<String>, private val storageManager: StorageManager) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val s = value[storageManager.SELECTED_TAB_KEY]
        val selectedTab = s ?: "FAVORITES"
        collector.emit(selectedTab)
    }
}
