/*
 * Maps each preferences snapshot to a show-player Boolean and passes it on to a downstream
 * collector.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ShowPlayerCollector(
    private val collector: FlowCollector<Boolean>,
    private val manager: StorageManager
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // A missing key yields false, so a store without this key emits false.
        val show = value[manager.SHOW_PLAYER_KEY] ?: false
        collector.emit(show)
    }

}
