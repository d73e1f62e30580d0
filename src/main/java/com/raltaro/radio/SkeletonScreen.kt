/*
 * Fills the screen with a scrolling column of placeholder genre rows, with padding and gaps scaled
 * through sizes.dp.
 */
package com.raltaro.radio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Loading placeholder: a column of skeleton genre rows shown while genres load.
@Composable
fun SkeletonScreen(sizes: AdaptedSizes) {
    // Uses the scaled value of 16 as both horizontal and vertical padding, and the scaled value of
    // 12 as the gap between rows.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(sizes.dp(16), sizes.dp(16)),
        verticalArrangement = Arrangement.spacedBy(sizes.dp(12))
    ) {
        // Always draws exactly 10 placeholder rows, each with the same fixed label.
        items(10) {
            SkeletonGenreRow("Загрузка...", sizes)
        }
    }
}
