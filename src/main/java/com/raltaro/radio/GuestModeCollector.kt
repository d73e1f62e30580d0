/*
 * Turns each Preferences snapshot into the guest mode flag for a wrapped Boolean collector.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class GuestModeCollector(private val collector: FlowCollector<Boolean>, private val manager: StorageManager) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent key is emitted as false.
        collector.emit(value[manager.GUEST_MODE_KEY] ?: false)
    }
}
