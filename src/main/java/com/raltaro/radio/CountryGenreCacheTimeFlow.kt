/*
 * Wraps a Preferences flow so its collectors receive one genre's cache timestamp instead of whole
 * snapshots.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CountryGenreCacheTimeFlow(
    private val upstream: Flow<Preferences>,
    private val manager: StorageManager,
    private val genre: String
) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        // Collecting starts the upstream, and CountryGenreCacheTimeCollector maps each snapshot it
        // emits.
        upstream.collect(CountryGenreCacheTimeCollector(collector, manager, genre))
    }
}
