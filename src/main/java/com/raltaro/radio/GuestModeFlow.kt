/*
 * Presents a Preferences flow as a flow of the guest mode flag.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class GuestModeFlow(private val flow: Flow<Preferences>, private val manager: StorageManager) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect call collects the upstream flow again through its own adapter.
        flow.collect(GuestModeCollector(collector, manager))
    }
}
