/*
 * Turns each DataStore Preferences snapshot into the stored navigation timestamp and passes it
 * downstream, emitting 0 when the key is absent.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class NavigationTimestampCollector(
    private val collector: FlowCollector<Long>,
    private val manager: StorageManager,
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        val timestamp = value[manager.NAVIGATION_TIMESTAMP_KEY] ?: 0L
        collector.emit(timestamp)
    }
}
