/*
 * Exposes the selected tab as a string flow: collecting it collects the Preferences flow through
 * SelectedTabFlowCollector, which resolves the key via the given StorageManager.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SelectedTabFlow(private val flow: Flow<Preferences>, private val storageManager: StorageManager) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(SelectedTabFlowCollector(collector, storageManager))
    }
}
