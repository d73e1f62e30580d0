/*
 * Exposes a Preferences flow as a flow of strings, one for every upstream snapshot, with no
 * filtering or deduplication added here.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MainGenreStationsCacheFlow(
    private val flow: Flow<Preferences>,
    private val key: String
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each collect call starts its own collection of the upstream flow.
        flow.collect(MainGenreStationsCacheCollector(collector, key))
    }
}
