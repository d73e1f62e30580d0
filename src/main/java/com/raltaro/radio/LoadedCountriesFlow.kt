/*
 * Presents a Preferences flow as a String flow of the value stored under the given key name.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LoadedCountriesFlow(private val flow: Flow<Preferences>, private val key: String) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(LoadedCountriesCollector(collector, key))
    }
}
