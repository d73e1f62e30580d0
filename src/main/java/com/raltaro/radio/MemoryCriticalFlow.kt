/*
 * Presents a Preferences flow as a Boolean flow of the memory-critical flag, emitting once per
 * upstream snapshot.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MemoryCriticalFlow(
    private val flow: Flow<Preferences>,
    private val manager: StorageManager
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collection wraps the caller's collector in a new MemoryCriticalCollector.
        flow.collect(MemoryCriticalCollector(collector, manager))
    }
}
