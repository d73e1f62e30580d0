/*
 * Turns the gradient animation flag on only while playing and not buffering; otherwise it stops it
 * and parks the offset at -maxOffset, where each sweep starts.
 */
package com.raltaro.radio

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

fun updateGradientState(
    maxOffset: Float,
    playerState: State<RadioPlayerState>,
    isGradientAnimating: MutableState<Boolean>,
    animatedOffset: MutableState<Float>,
) {
    if (playerState.value.isPlaying && !playerState.value.isBuffering) {
        isGradientAnimating.value = true
    } else {
        isGradientAnimating.value = false
        animatedOffset.value = -maxOffset
    }
}
