/*
 * Turns a flow of preferences into a flow of Booleans by wrapping each downstream collector in a
 * ShowPlayerCollector.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ShowPlayerFlow(
    private val flow: Flow<Preferences>,
    private val manager: StorageManager
): Flow<Boolean> {

    /**
     * Nothing runs until collect is called, and each call collects the source flow again.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(
            ShowPlayerCollector(collector = collector, manager = manager)
        )
    }

}
