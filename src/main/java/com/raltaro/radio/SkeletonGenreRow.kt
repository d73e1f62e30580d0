/*
 * Draws loading placeholders scaled through sizes.dp: SkeletonGenreRow stacks a header with two
 * grey bars above a horizontally scrolling row of SKELETON_CARDS_PER_ROW placeholder cards.
 * BlinkingWindow is a small gradient square whose opacity switches between bright and dim on
 * random timings. The timings are offset by the square's index, and a coroutine tied to the
 * composable drives them.
 */
package com.raltaro.radio

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import kotlinx.coroutines.delay

/**
 * Offset added per index step; index % 7 keeps the offset between 0 and 480 ms.
 */
private val WINDOW_BLINK_DELAY_PHASE_MS = 80
private val WINDOW_BLINK_MIN_DELAY_MS = 400
private val WINDOW_BLINK_MAX_DELAY_MS = 1000
private val WINDOW_ON_DAYLIGHT_ALPHA = 0.95f
private val WINDOW_OFF_DAYLIGHT_ALPHA = 0.12f
private val WINDOW_ON_DURATION_MIN_MS = 180
private val WINDOW_ON_DURATION_MAX_MS = 450
private val WINDOW_OFF_DURATION_MIN_MS = 120
private val WINDOW_OFF_DURATION_MAX_MS = 380

@Composable
fun BlinkingWindow(index: Int, sizes: AdaptedSizes) {
    // Remembered so the on/off flag survives recomposition; flipping it retargets the alpha
    // animation below.
    val visible = remember { mutableStateOf(false) }
    // Phase-shift the blink timing per window so neighbours don't blink in sync.
    val delayRangeBase = index % 7 * WINDOW_BLINK_DELAY_PHASE_MS
    // For index 9: 9 % 7 = 2, so the base is 160 and the random wait range is 560..1160 ms.
    val delayMin = delayRangeBase + WINDOW_BLINK_MIN_DELAY_MS
    val delayMax = delayRangeBase + WINDOW_BLINK_MAX_DELAY_MS

    // Keyed on index, so the loop restarts if the index changes and is cancelled when the square
    // leaves composition. The first pass only waits and then turns on, so every window starts dim.
    LaunchedEffect(index) {
        delay((delayMin..delayMax).random().toLong())
        visible.value = true
        delay((WINDOW_ON_DURATION_MIN_MS..WINDOW_ON_DURATION_MAX_MS).random().toLong())
        while (true) {
            visible.value = false
            // The dark phase is two random waits added together, 120..380 ms plus
            // delayMin..delayMax, so a window stays dim longer than it stays lit.
            delay((WINDOW_OFF_DURATION_MIN_MS..WINDOW_OFF_DURATION_MAX_MS).random().toLong())
            delay((delayMin..delayMax).random().toLong())
            visible.value = true
            delay((WINDOW_ON_DURATION_MIN_MS..WINDOW_ON_DURATION_MAX_MS).random().toLong())
        }
    }

    // Each flip animates over 120 ms toward 0.95 or 0.12, so short on-phases still fade rather
    // than snap.
    val alpha by animateFloatAsState(
        targetValue = if (visible.value) WINDOW_ON_DAYLIGHT_ALPHA else WINDOW_OFF_DAYLIGHT_ALPHA,
        animationSpec = tween(durationMillis = 120, easing = FastOutSlowInEasing),
        label = "windowAlpha",
    )
    // The lower gradient stop uses 75% of the alpha: for example, 0.95 becomes about 0.71, so the
    // square is darker at the bottom.
    Box(
        modifier = Modifier
            .size(sizes.dp(12))
            .clip(RoundedCornerShape(sizes.dp(3)))
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(
                        AppColors.primary.copy(alpha = alpha),
                        AppColors.primaryDark.copy(alpha = alpha * 0.75f),
                    ),
                ),
            ),
    )
}

/** Skeleton placeholder for a genre row. */
@Composable
fun SkeletonGenreRow(genre: String, sizes: AdaptedSizes) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // SpaceBetween pushes the 70×24 and 60×16 bars to opposite ends, standing in for a title
        // and a trailing label.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .width(sizes.dp(70))
                    .height(sizes.dp(24))
                    .clip(RoundedCornerShape(sizes.dp(4)))
                    .background(AppColors.surfaceVariant),
            )
            Box(
                modifier = Modifier
                    .width(sizes.dp(60))
                    .height(sizes.dp(16))
                    .clip(RoundedCornerShape(sizes.dp(4)))
                    .background(AppColors.surfaceVariant),
            )
        }
        Spacer(modifier = Modifier.height(sizes.dp(8)))
        // Cards are spaced 12 dp apart with 8 dp side padding; the count comes from the constant
        // below.
        LazyRow(
            contentPadding = PaddingValues(horizontal = sizes.dp(8)),
            horizontalArrangement = Arrangement.spacedBy(sizes.dp(12)),
        ) {
            items(SKELETON_CARDS_PER_ROW) { GenreSkeletonCard(sizes) }
        }
    }
}

// Карточек-заглушек в одном ряду скелетона
private const val SKELETON_CARDS_PER_ROW = 5
