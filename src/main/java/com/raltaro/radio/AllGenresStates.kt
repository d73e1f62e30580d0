/*
 * Draws two full-screen placeholders for a station list: one while loading and one when nothing
 * was found. Each centers a Column inside a Box that fills the screen. Every size and font size is
 * passed through sizes.dp or sizes.sp rather than given as fixed units. A Boolean flag chooses
 * hard-coded Russian text over the string resources. A private helper turns a codec string into a
 * short label.
 */
package com.raltaro.radio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.material3.Icon
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material.icons.Icons
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

@Composable
fun AllGenresLoadingScreen(
    useRussianStrings: Boolean = false,
    sizes: AdaptedSizes
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(sizes.dp(16)),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(sizes.dp(48)),
                color = AppColors.primary,
                strokeWidth = sizes.dp(3)
            )
            Text(
                text = if (useRussianStrings) "Загрузка радиостанций..." else stringResource(R.string.loading),
                color = AppColors.onSurfaceVariant,
                fontSize = sizes.sp(14)
            )
        }
    }
}

private fun formatCodec(codec: String?): String {
    if (codec.isNullOrBlank()) return "N/A"
    // Checks run in order and the first substring match wins, so "mp3, aac" gives "MP3". Names
    // matching none of the checks fall back to their first three characters upper-cased, so "wma"
    // gives "WMA" and "vorbis" gives "VOR".
    return when {
        codec.contains("mp3", ignoreCase = true) -> "MP3"
        codec.contains("aac", ignoreCase = true) -> "AAC"
        codec.contains("ogg", ignoreCase = true) -> "OGG"
        codec.contains("flac", ignoreCase = true) -> "FLAC"
        codec.contains("opus", ignoreCase = true) -> "OPUS"
        codec.contains("wav", ignoreCase = true) -> "WAV"
        else -> codec.take(3).uppercase()
    }
}

@Composable
fun AllGenresEmptyState(
    isRu: Boolean = false,
    sizes: AdaptedSizes
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(sizes.dp(8))
        ) {
            Icon(
                Icons.Default.Radio,
                contentDescription = null,
                modifier = Modifier.size(sizes.dp(64)),
                tint = AppColors.onSurfaceVariant.copy(alpha = 0.6f)
            )
            Text(
                text = if (isRu) "Станции не найдены" else stringResource(R.string.no_stations),
                color = AppColors.onSurfaceVariant,
                fontSize = sizes.sp(16)
            )
            Text(
                text = if (isRu) "Попробуйте выбрать другой жанр" else stringResource(R.string.no_stations_hint),
                color = AppColors.onSurfaceVariant.copy(alpha = 0.6f),
                fontSize = sizes.sp(14),
                textAlign = TextAlign.Center
            )
        }
    }
}
