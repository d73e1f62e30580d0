/*
 * Maps a Preferences flow to the string stored under key, and emits an empty string when the key
 * is unset.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CountryOrderJsonFlow(
    private val upstream: Flow<Preferences>,
    private val key: String
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(CountryOrderJsonCollector(collector, key))
    }
}
