/*
 * Draws a play-arrow icon as a composable function object, sized from a base of 34 times
 * scaleMultiplier through sizes.dp and tinted with AppColors.success.
 */
package com.raltaro.radio

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

class PlayArrowIcon(
    private val useRussianStrings: Boolean,
    private val nowStr: String,
    private val sizes: AdaptedSizes,
    private val scaleMultiplier: Float
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // When useRussianStrings is set, a fixed Cyrillic label replaces nowStr as the
        // accessibility description.
        Icon(
            imageVector = Icons.Default.PlayArrow,
            contentDescription = if (useRussianStrings) "СЕЙЧАС" else nowStr,
            modifier = Modifier.size(sizes.dp(34f * scaleMultiplier)),
            tint = AppColors.success
        )
    }
}
