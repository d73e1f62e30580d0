/*
 * Emits, for every Preferences snapshot from upstream, the string stored under
 * manager.GENRE_ORDER_KEY.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.map

class GenreOrderFlow(
    private val upstream: Flow<Preferences>,
    private val manager: StorageManager,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Unset keys map to an empty string, keeping the element type non-nullable String.
        upstream
            .map { preferences -> preferences[manager.GENRE_ORDER_KEY] ?: "" }
            .collect(collector)
    }
}
