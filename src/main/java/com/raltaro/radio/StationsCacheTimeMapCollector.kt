/*
 * Maps each Preferences snapshot to the stored station-cache time and sends it downstream as a
 * Long.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

/**
 * Передаёт дальше время кэша станций (0, если его нет)
 */
class StationsCacheTimeMapCollector<T>(
    private val downstream: FlowCollector<Long>,
    private val manager: StorageManager
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {

        // A missing key gives 0L, so a cleared or never-written cache reads as time zero.
        val timestamp =
            value[manager.STATIONS_CACHE_TIME_KEY] ?: 0L

        downstream.emit(timestamp)
    }
}
