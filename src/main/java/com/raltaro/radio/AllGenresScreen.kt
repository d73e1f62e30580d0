/*
 * Draws a loading placeholder for a genre tile: a column as wide as the tile, holding a rounded
 * square with a 4x4 grid of BlinkingWindow cells, followed by two grey bars that stand in for text
 * lines. Every dimension goes through sizes.dp, so the card keeps its proportions at any size.
 */
package com.raltaro.radio

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip

// Текущая категория, для которой подбираются иконки жанров; подпись рядом с флагом страны.
var genreIconStr: String = ""

@Composable
fun GenreSkeletonCard(sizes: AdaptedSizes) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier.width(sizes.dp(80))
    ) {
        // The clip comes before background, so the fill follows the rounded corners. With the
        // order swapped, the square background would be painted outside the clip.
        Box(
            modifier = Modifier
                .size(sizes.dp(80))
                .clip(RoundedCornerShape(sizes.dp(16)))
                .background(AppColors.surface),
            contentAlignment = Alignment.TopStart
        ) {
            Column(
                modifier = Modifier.fillMaxSize().padding(sizes.dp(8)),
                verticalArrangement = Arrangement.spacedBy(sizes.dp(4)),
                horizontalAlignment = Alignment.Start
            ) {
                // 4x4 grid of blinking placeholder windows
                repeat(4) { row ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(sizes.dp(4)),
                        verticalAlignment = Alignment.Top,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        repeat(4) { col ->
                            val idx = row * 4 + col
                            BlinkingWindow(idx, sizes)
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(sizes.dp(2)))
        // A full-width bar, 12 tall, that stands in for the title line.
        Box(Modifier.fillMaxWidth().height(sizes.dp(12)).clip(RoundedCornerShape(sizes.dp(4))).background(AppColors.surfaceVariant))
        Spacer(Modifier.height(sizes.dp(0)))
        // A shorter bar at 60% of the column width, so the two lines look uneven like real text.
        Box(Modifier.fillMaxWidth(0.6f).height(sizes.dp(8)).clip(RoundedCornerShape(sizes.dp(4))).background(AppColors.surfaceVariant))

    }
}
