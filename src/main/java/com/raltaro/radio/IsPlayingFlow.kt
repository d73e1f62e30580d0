/*
 * Adapts a Preferences flow into a Boolean flow by collecting upstream through an
 * IsPlayingCollector that extracts the playing value.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class IsPlayingFlow(private val upstream: Flow<Preferences>, private val manager: StorageManager) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect call starts its own collection of upstream and suspends until that
        // collection ends.
        upstream.collect(IsPlayingCollector(collector, manager))
    }
}
