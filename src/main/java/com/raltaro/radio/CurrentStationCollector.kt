/*
 * Forwards the string under StorageManager's CURRENT_STATION_KEY from each Preferences snapshot
 * downstream, or an empty string when it is absent.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class CurrentStationCollector(private val downstream: FlowCollector<String>, private val manager: StorageManager) :
    FlowCollector<Preferences>  {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[manager.CURRENT_STATION_KEY] ?: "")
    }
}
