package com.raltaro.radio

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Fallback time is read per snapshot, so it changes between emissions while unset.
 */
class LastSwitchTimeCollector(private val collector: FlowCollector<Long>, private val manager: StorageManager) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Falls back to the current time when no switch time is stored
        collector.emit(value[manager.LAST_SWITCH_TIME_KEY] ?: System.currentTimeMillis())
    }
}
