/*
 * A suspending hook that receives device info and the observed player state and uses neither.
 */
package com.raltaro.radio

import androidx.compose.runtime.State

suspend fun updatePlaybackState(
    deviceInfo: DeviceInfo,
    playerState: State<RadioPlayerState>
) {
    // Intentionally does nothing.
}
