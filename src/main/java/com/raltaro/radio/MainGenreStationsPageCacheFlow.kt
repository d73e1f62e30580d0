/*
 * Turns a Preferences flow into a string flow by wrapping each downstream collector in
 * MainGenreStationsPageCacheCollector.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MainGenreStationsPageCacheFlow(
    private val flow: Flow<Preferences>,
    private val key: String
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Every collect call subscribes to the upstream flow separately.
        flow.collect(MainGenreStationsPageCacheCollector(collector, key))
    }
}
