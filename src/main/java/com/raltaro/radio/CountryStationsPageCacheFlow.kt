package com.raltaro.radio

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the (cached) stations list stored under [key] as a Json string, empty if none
 */
class CountryStationsPageCacheFlow(private val flow: Flow<Preferences>, private val key: String) :
    Flow<String>  {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each upstream preferences change re-emits this key's string, so repeats of unchanged
        // values occur.
        flow.collect(
            CountryStationsPageCacheCollector(collector, key)
        )
    }
}
