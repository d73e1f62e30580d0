/*
 * Maps each Preferences snapshot to the string stored under the given key and forwards it
 * downstream.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey

import kotlinx.coroutines.flow.FlowCollector

class CountryStationsCacheCollector(private val downstream: FlowCollector<String>, private val key: String) :
    FlowCollector<Preferences>  {
    override suspend fun emit(value: Preferences) {
        val k: Preferences.Key<String> = stringPreferencesKey(key)
        // An absent key forwards an empty string instead of skipping the snapshot, so each
        // snapshot gives one emission.
        downstream.emit(value[k] ?: "")
    }
}
