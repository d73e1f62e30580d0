/*
 * Adapts a Preferences flow into a Flow<Long>: each collect wraps the downstream collector in a
 * NavigationTimestampCollector, so nothing is read until someone collects.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NavigationTimestampFlow(
    private val upstream: Flow<Preferences>,
    private val manager: StorageManager,
) : Flow<Long> {

    override suspend fun collect(collector: FlowCollector<Long>) {
        upstream.collect(NavigationTimestampCollector(collector, manager))
    }
}
