package com.raltaro.radio

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the (cached) stations list stored under [key] as a Json string, empty if none
 */
class CountryStationsCacheFlow(private val flow: Flow<Preferences>, private val key: String) :
    Flow<String>  {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Every upstream preferences emission yields one string, even when only other keys
        // changed.
        flow.collect(
            CountryStationsCacheCollector(collector, key)
        )
    }
}
