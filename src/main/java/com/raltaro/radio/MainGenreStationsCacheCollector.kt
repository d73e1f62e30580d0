/*
 * Reads one string key from each DataStore Preferences snapshot and passes that value to the
 * wrapped downstream collector.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.FlowCollector

class MainGenreStationsCacheCollector<T>(
    private val collector: FlowCollector<String>,
    private val key: String
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The cast throws ClassCastException for any non-Preferences value, and an absent key is
        // forwarded as an empty string.
        val v = (value as Preferences)[stringPreferencesKey(key)] ?: ""
        collector.emit(v)
    }
}
