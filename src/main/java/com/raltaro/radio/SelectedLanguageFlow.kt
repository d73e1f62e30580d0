/*
 * Adapts a Preferences flow into a language-setting flow: each collection wraps the downstream
 * collector in SelectedLanguageFlowCollector and hands it the StorageManager that supplies the
 * key.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SelectedLanguageFlow(private val flow: Flow<Preferences>, private val storageManager: StorageManager) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(SelectedLanguageFlowCollector(collector, storageManager))
    }
}
