/*
 * Pulls the raw recent-stations JSON text out of each Preferences snapshot and emits it, or an
 * empty string when nothing is stored.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class RecentStationsJsonCollector(
    private val collector: FlowCollector<String>,
    private val manager: StorageManager,
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        val json = value[manager.RECENT_STATIONS_KEY] ?: ""
        collector.emit(json)
    }
}
