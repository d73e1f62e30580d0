/*
 * Reads the long stored under one genre's time key from each Preferences snapshot and passes it
 * downstream.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.longPreferencesKey
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps Preferences to the timestamp for a cached genre list.
 */
internal class CountryGenreCacheTimeCollector(
    private val collector: FlowCollector<Long>,
    private val manager: StorageManager,
    private val genre: String
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The genre is lowercased into the key, so "Rock" and "rock" share one timestamp, and an
        // unset key emits 0L.
        collector.emit(value[longPreferencesKey("${manager.COUNTRY_GENRE_LIST_KEY}_${genre.lowercase()}_time")] ?: 0L)
    }
}
