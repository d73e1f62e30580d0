/*
 * Waits 500 ms, then passes the pending track name, read after the wait, to the callback.
 */
package com.raltaro.radio

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

suspend fun delayThenBlacklistAndSwitch(
    onBlacklistAndSwitch: (String) -> Unit,
    pendingTrackName: MutableState<String>
) {
    delay(500)
    onBlacklistAndSwitch(pendingTrackName.value)
}
