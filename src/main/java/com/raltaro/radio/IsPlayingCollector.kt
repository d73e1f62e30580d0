/*
 * Turns each Preferences snapshot into the Boolean stored under manager.IS_PLAYING_KEY and passes
 * it to the downstream collector.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class IsPlayingCollector(private val downstream: FlowCollector<Boolean>, private val manager: StorageManager)
    : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // If the key is absent, false is emitted, so downstream always receives a value for each
        // snapshot.
        downstream.emit(value[manager.IS_PLAYING_KEY] ?: false)
    }
}
