/*
 * Receives memory states from a flow and asks the activity to show a warning only when a state is
 * critical.
 */
package com.raltaro.radio

import kotlinx.coroutines.flow.FlowCollector

class MemoryStateCollector(
    private val activity: MainActivity
) : FlowCollector<com.raltaro.radio.MemoryMonitor.MemoryState> {
    override suspend fun emit(value: com.raltaro.radio.MemoryMonitor.MemoryState) {
        if (value.isCritical) {
            activity.showMemoryWarning(value)
        }
    }
}
