package com.raltaro.radio

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps Preferences to the raw JSON string for country genre lists.
 */
internal class CountryGenreListJsonCollector(
    private val collector: FlowCollector<String>,
    private val key: String
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Runs once per upstream Preferences snapshot; a missing key emits an empty string, never
        // null.
        collector.emit(value[stringPreferencesKey(key)] ?: "")
    }
}
