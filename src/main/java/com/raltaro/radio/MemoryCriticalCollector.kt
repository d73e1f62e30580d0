/*
 * Maps each Preferences snapshot to the Boolean under the manager's MEMORY_CRITICAL_FLAG_KEY and
 * emits it downstream.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class MemoryCriticalCollector<T>(
    private val collector: FlowCollector<Boolean>,
    private val manager: StorageManager
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The key is read from manager on every emission, and an unset flag is reported as false.
        val v = (value as Preferences)[manager.MEMORY_CRITICAL_FLAG_KEY] ?: false
        collector.emit(v)
    }
}
