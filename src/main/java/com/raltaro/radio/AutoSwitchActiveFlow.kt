/*
 * Blocks until the preferences flow first emits, then returns the stored auto-switch flag, or
 * false if it is unset.
 */
package com.raltaro.radio

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking

val StorageManager.autoSwitchActive: Boolean
    get() = runBlocking {
        context.dataStore.data.map { preferences -> preferences[AUTO_SWITCH_ACTIVE_KEY] ?: false }.first()
    }
