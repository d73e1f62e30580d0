/*
 * Presents a Preferences flow as a Long flow of the last switch time.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LastSwitchTimeFlow(private val flow: Flow<Preferences>, private val manager: StorageManager) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        // Each collect call collects the upstream flow again through its own adapter.
        flow.collect(LastSwitchTimeCollector(collector, manager))
    }
}
