package com.raltaro.radio

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the stored current station as a Json string, empty if none
 */
class CurrentStationFlow(private val flow: Flow<Preferences>, private val manager: StorageManager) :
    Flow<String>  {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Any preference change upstream re-emits, so the same station string may repeat.
        flow.collect(
            
            CurrentStationCollector(collector, manager))
    }
}
