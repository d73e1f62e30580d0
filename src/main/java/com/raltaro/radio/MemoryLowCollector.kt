/*
 * Forwards the Boolean stored under the manager's MEMORY_LOW_FLAG_KEY for every Preferences
 * snapshot it receives.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class MemoryLowCollector<T>(
    private val collector: FlowCollector<Boolean>,
    private val manager: StorageManager
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A missing flag is emitted as false, so downstream always gets a value.
        val v = (value as Preferences)[manager.MEMORY_LOW_FLAG_KEY] ?: false
        collector.emit(v)
    }
}
