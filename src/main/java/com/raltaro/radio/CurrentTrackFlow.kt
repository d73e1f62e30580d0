/*
 * Turns an upstream Preferences flow into a flow of the string stored under
 * manager.CURRENT_TRACK_KEY.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.map

class CurrentTrackFlow(
    private val upstream: Flow<Preferences>,
    private val manager: StorageManager,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // An absent key emits an empty string instead of null, so the flow stays non-nullable.
        upstream
            .map { preferences -> preferences[manager.CURRENT_TRACK_KEY] ?: ""  }
            .collect(collector)
    }
}
