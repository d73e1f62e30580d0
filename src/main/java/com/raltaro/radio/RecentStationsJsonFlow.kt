/*
 * Wraps a Preferences flow as a Flow<String> of recent-stations JSON; each collect runs upstream
 * through a RecentStationsJsonCollector, emitting one string per snapshot.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RecentStationsJsonFlow(
    private val upstream: Flow<Preferences>,
    private val manager: StorageManager,
) : Flow<String> {

    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(RecentStationsJsonCollector(collector, manager))
    }
}
