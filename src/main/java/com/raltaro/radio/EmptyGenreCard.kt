/*
 * Renders a placeholder tile for one genre with Jetpack Compose. A fixed-width column wraps a
 * clipped, clickable square, and a when over the loading and showFlag flags picks what goes inside
 * it. Every dimension goes through sizes.dp. The caller owns all state: it passes everything in
 * and learns of taps only through onLoad.
 */
package com.raltaro.radio

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource

// Square card for a genre: shows a spinner while loading, the genre's flag,
// or a radio icon with a download icon. Tapping it calls onLoad when enabled
// and not loading.
@Composable
fun EmptyGenreCard(
    genre: String,
    showFlag: Boolean,
    loading: Boolean,
    enabled: Boolean,
    onLoad: () -> Unit,
    useLiteralLabel: Boolean = false,
    sizes: AdaptedSizes
) {
    // The column and the inner box share sizes.dp(80), so the tile fills the column's width
    // exactly.
    Column(
        modifier = Modifier.width(sizes.dp(80)), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Clip comes before background, so the fill is rounded too. Clickable comes last and is
        // off while loading, so taps during a load never reach onLoad even when enabled is true.
        Box(
            modifier = Modifier.size(sizes.dp(80)).clip(RoundedCornerShape(sizes.dp(16))).background(AppColors.surfaceVariant).clickable(enabled = enabled && !loading) { onLoad() }, contentAlignment = Alignment.Center
        ) {
            // Branch order sets priority: loading wins over showFlag, so a flag tile still shows
            // the spinner while loading.
            when {
                loading -> CircularProgressIndicator(modifier = Modifier.size(sizes.dp(32)), color = AppColors.primary, strokeWidth = sizes.dp(3))
                showFlag -> {
                    // The asset path lowercases the genre, so "Rock" reads flags/rock.png, while
                    // the argument after ContentScale.Crop gets the uppercased genre.
                    CachedImage(
                        "file:///android_asset/flags/${genre.lowercase()}.png", genre, Modifier.fillMaxSize().padding(sizes.dp(8)).clip(RoundedCornerShape(sizes.dp(12))), ContentScale.Crop, genre.uppercase(), false
                    )
                }
                else -> {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(sizes.dp(4)), horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Icon(imageVector = Icons.Default.Radio, contentDescription = null, modifier = Modifier.size(sizes.dp(32)), tint = AppColors.primary)
                        // Only this icon gets a content description. With useLiteralLabel it uses
                        // the fixed literal; otherwise it uses the R.string.load resource, which
                        // stringResource resolves for the current locale.
                        Icon(imageVector = Icons.Default.Download, contentDescription = if (useLiteralLabel) "Загрузить" else stringResource(R.string.load), modifier = Modifier.size(sizes.dp(32)), tint = AppColors.primary)
                    }
                }
            }
        }
    }
}
