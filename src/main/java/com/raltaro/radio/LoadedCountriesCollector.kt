/*
 * Forwards the string stored under a caller-chosen key name in each Preferences snapshot to a
 * wrapped String collector.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.FlowCollector

class LoadedCountriesCollector(private val collector: FlowCollector<String>, private val key: String) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The key object is rebuilt from the name on every snapshot.
        collector.emit(value[stringPreferencesKey(key)] ?: "")
    }
}
