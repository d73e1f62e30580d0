/*
 * Forwards, for every Preferences snapshot received, the string stored under key to the wrapped
 * downstream collector.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.FlowCollector

class MainGenreStationsPageCacheCollector<T>(
    private val collector: FlowCollector<String>,
    private val key: String
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A missing key becomes an empty string, and a value that is not Preferences fails the
        // cast with ClassCastException.
        val v = (value as Preferences)[stringPreferencesKey(key)] ?: ""
        collector.emit(v)
    }
}
