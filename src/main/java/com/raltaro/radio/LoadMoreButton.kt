/*
 * Tracks an image's loading progress through two Boolean flags and draws a square tile that asks
 * for more stations. The on...State helpers map each Coil AsyncImagePainter state to a pair of
 * flags: loading clears both, success sets only the loaded flag, and error sets only the error
 * flag. LoadMoreButton picks one of three displays from isLoading and canLoadMore, checking
 * isLoading first, and scales every size through AdaptedSizes.
 */
package com.raltaro.radio

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign

// Image-state helpers used by the genre station card, and the load-more button.

private var MutableState<Boolean>.isLoaded: Boolean
    get() = value
    set(value) { this.value = value }

/**
 * Like isLoaded, this only reads and writes the state's value, so both names act on whichever
 * MutableState they are called on and exist to make the helper assignments below read by meaning.
 */
private var MutableState<Boolean>.hasError: Boolean
    get() = value
    set(value) { this.value = value }

/**
 * Runs the block at once on the caller's thread and adds nothing around it.
 */
internal fun runCallback(block: () -> Unit) {
    block()
}
/**
 * Clearing both flags when loading starts means a retry after a failure no longer shows the error
 * state.
 */
internal fun onLoadingState(isLoaded: MutableState<Boolean>, hasError: MutableState<Boolean>, state: coil.compose.AsyncImagePainter.State.Loading) {
    isLoaded.isLoaded = false
    hasError.hasError = false
}
/**
 * Success leaves the pair as (true, false).
 */
internal fun onSuccessState(isLoaded: MutableState<Boolean>, hasError: MutableState<Boolean>, state: coil.compose.AsyncImagePainter.State.Success) {
    isLoaded.isLoaded = true
    hasError.hasError = false
}
/**
 * Error leaves (false, true), so after any of these three helpers the two flags are never both
 * true.
 */
internal fun onErrorState(isLoaded: MutableState<Boolean>, hasError: MutableState<Boolean>, state: coil.compose.AsyncImagePainter.State.Error) {
    isLoaded.isLoaded = false
    hasError.hasError = true
}

@Composable
fun LoadMoreButton(
    genre: String,
    isLoading: Boolean,
    canLoadMore: Boolean,
    onLoadMore: () -> Unit,
    useFallbackText: Boolean = false,
    sizes: AdaptedSizes
) {
    // A fixed 120 by 120 square in scaled units; the click calls onLoadMore in all three displays
    // below.
    Box(
        modifier = Modifier
            .width(sizes.dp(120))
            .height(sizes.dp(120))
            .clickable { onLoadMore() },
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(sizes.dp(8))
        ) {
            // Loading wins: if isLoading and canLoadMore are both true, the spinner shows rather
            // than the refresh icon.
            if (isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(sizes.dp(32)),
                    color = AppColors.primary,
                    strokeWidth = sizes.dp(3)
                )
                // With useFallbackText set, each label here and below is a hard-coded Russian
                // literal instead of a string resource.
                Text(
                    text = if (useFallbackText) "Загрузка радиостанций..." else stringResource(R.string.loading),
                    color = AppColors.primary,
                    fontSize = sizes.sp(10),
                    textAlign = TextAlign.Center
                )
            } else if (canLoadMore) {
                Icon(
                    imageVector = Icons.Filled.Refresh,
                    contentDescription = if (useFallbackText) "Загрузить ещё" else stringResource(R.string.load_more),
                    modifier = Modifier.size(sizes.dp(32)),
                    tint = AppColors.primary
                )
                Text(
                    text = if (useFallbackText) "Загрузить ещё" else stringResource(R.string.load_more),
                    color = AppColors.primary,
                    fontSize = sizes.sp(10),
                    textAlign = TextAlign.Center
                )
            } else {
                // When nothing more can load, the same refresh icon is drawn in gray at half
                // alpha, and the label matches that color.
                Icon(
                    imageVector = Icons.Filled.Refresh,
                    contentDescription = if (useFallbackText) "Все загружены" else stringResource(R.string.all_loaded),
                    modifier = Modifier.size(sizes.dp(32)),
                    tint = Color.Gray.copy(alpha = 0.5f)
                )
                Text(
                    text = if (useFallbackText) "Все загружены" else stringResource(R.string.all_loaded),
                    color = Color.Gray.copy(alpha = 0.5f),
                    fontSize = sizes.sp(10),
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}
