/*
 * Builds an offset from a pixel Y value, rounding it to an integer and keeping X at zero.
 */
package com.raltaro.radio

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

internal class OffsetYToIntOffset(private val offsetY: Float) : (Density) -> IntOffset {
    override fun invoke(density: Density) = IntOffset(0, offsetY.roundToInt())
}
