/*
 * Reads the "selected_genre" entry from each Preferences snapshot and forwards it downstream,
 * sending "All" when the key is absent, so collectors get one string per snapshot.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.FlowCollector

class SelectedGenreFlowCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val s = value[stringPreferencesKey("selected_genre")]
        val selectedGenre = s ?: "All"
        collector.emit(selectedGenre)
    }
}
