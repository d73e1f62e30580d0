/*
 * Turns the Preferences flow into a theme-mode string flow, and the source is collected only when
 * this flow is, through ThemeModeFlowCollector.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ThemeModeFlow(private val flow: Flow<Preferences>, private val storageManager: StorageManager) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(ThemeModeFlowCollector(collector, storageManager))
    }
}
