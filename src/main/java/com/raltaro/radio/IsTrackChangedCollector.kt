/*
 * Turns each Preferences snapshot into the track-changed flag for a wrapped Boolean collector.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class IsTrackChangedCollector(private val collector: FlowCollector<Boolean>, private val manager: StorageManager) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent key is emitted as false.
        collector.emit(value[manager.IS_TRACK_CHANGED_KEY] ?: false)
    }
}
