/*
 * Wraps a Preferences flow as a Flow<Long> of the station cache time and forwards every upstream
 * snapshot.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StationsCacheTimeMapFlow(
    private val upstream: Flow<Preferences>,
    private val manager: StorageManager
) : Flow<Long> {

    override suspend fun collect(collector: FlowCollector<Long>) {

        // Each collect call wraps the caller's collector in a new StationsCacheTimeMapCollector,
        // so separate collections share no state.
        upstream.collect(
            StationsCacheTimeMapCollector<Any>(
                collector,
                manager
            )
        )
    }
}
