/*
 * Adapts a Preferences flow into a Boolean flow of the memory-low flag, one value per snapshot.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MemoryLowFlow(
    private val flow: Flow<Preferences>,
    private val manager: StorageManager
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Every collect call wraps the caller's collector in a new MemoryLowCollector.
        flow.collect(MemoryLowCollector(collector, manager))
    }
}
