/*
 * Maps each Preferences snapshot from upstream to the string held under
 * manager.CURRENT_TRACK_NAME_KEY and emits it.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.map

class CurrentTrackNameFlow(
    private val upstream: Flow<Preferences>,
    private val manager: StorageManager,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Nothing runs until a collector subscribes; a missing key yields an empty string rather
        // than null.
        upstream
            .map { preferences -> preferences[manager.CURRENT_TRACK_NAME_KEY] ?: ""  }
            .collect(collector)
    }
}
