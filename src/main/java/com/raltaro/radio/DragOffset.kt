/*
 * Supplies a fixed vertical offset as an IntOffset, rounded to whole pixels with zero horizontal
 * shift; the density argument is not used.
 */
package com.raltaro.radio

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

/**
 * Class-level dragOffset lambda
 */
class DragOffset(
    private val offsetY: Float
) : (Density) -> IntOffset {
    override fun invoke(density: Density): IntOffset =
        IntOffset(0, offsetY.roundToInt())
}
