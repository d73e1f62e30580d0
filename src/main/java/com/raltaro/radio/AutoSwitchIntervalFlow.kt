/*
 * Blocks for the first preferences emission and returns the stored auto-switch interval, or 30
 * when it is unset.
 */
package com.raltaro.radio

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking

val StorageManager.autoSwitchInterval: Int
    get() = runBlocking {
        context.dataStore.data.map { preferences -> preferences[AUTO_SWITCH_INTERVAL_KEY] ?: 30 }.first()
    }
