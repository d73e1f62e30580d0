/*
 * Groups a box size, font size and x and y offsets into one style.
 */
package com.raltaro.radio

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit

data class NumberStyle(
    val boxSize: Dp,
    val fontSize: TextUnit,
    val offsetX: Dp,
    val offsetY: Dp
)
