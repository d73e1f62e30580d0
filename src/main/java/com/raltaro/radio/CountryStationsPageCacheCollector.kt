/*
 * Turns each Preferences snapshot into the string under the given key and forwards it to the
 * downstream collector.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey

import kotlinx.coroutines.flow.FlowCollector

class CountryStationsPageCacheCollector(private val downstream: FlowCollector<String>, private val key: String) :
    FlowCollector<Preferences>  {
    override suspend fun emit(value: Preferences) {
        val k: Preferences.Key<String> = stringPreferencesKey(key)
        // A missing entry becomes an empty string, so every snapshot still produces one emission.
        downstream.emit(value[k] ?: "")
    }
}
