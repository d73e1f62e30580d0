/*
 * Sweeps a shared gradient offset from -maxOffset to maxOffset and back, repeating while the flag
 * stays true.
 */
package com.raltaro.radio

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun animateGradientOffset(
    maxOffset: Float,
    isGradientAnimating: MutableState<Boolean>,
    animatedOffset: MutableState<Float>,
) {
    // The flag is checked only between full cycles, and each sweep takes 101 steps of 32 ms, about
    // 3.2 seconds.
    while (isGradientAnimating.value) {
        // Move right
        for (i in 0..100) {
            val progress = i / 100f
            animatedOffset.value = -maxOffset + (progress * (maxOffset * 2))
            delay(32)
        }
        // Move left
        for (i in 0..100) {
            val progress = i / 100f
            animatedOffset.value = maxOffset - (progress * (maxOffset * 2))
            delay(32)
        }
    }
}
