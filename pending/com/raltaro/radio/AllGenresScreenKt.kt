package com.raltaro.radio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

@Composable
private fun resetConfirmDialogLambda116(
    sizes: AdaptedSizes,
    showFlag: Boolean,
    flagUrl: String?,
    isRussianUi: Boolean,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(sizes.dp(8)), verticalAlignment = Alignment.CenterVertically) {
        // Иконка флага страны, иначе Refresh
        if (showFlag) {
            // The bundled asset named by the lowercased flag value is the primary source, and the
            // raw flagUrl is passed as the fallback source.
            val fallbackUrl = "file:///android_asset/flags/${flagUrl?.lowercase()}.png"
            CachedImage(
                    url = fallbackUrl,
                    fallbackUrl = flagUrl,
                    modifier = Modifier.size(sizes.dp(32)).clip(RoundedCornerShape(sizes.dp(4))),
                    contentDescription = flagUrl?.uppercase() ?: "",
                    crossfade = false
            )
        } else {
            // This icon has no content description, so accessibility services read only the title
            // text beside it.
            Icon(
                    Icons.Default.Refresh,
                    contentDescription = null,
                    modifier = Modifier.size(sizes.dp(24)),
                    tint = AppColors.warning
            )
        }
        // A Russian UI uses hard-coded literals, and other languages go through string resources.
        // The same split applies throughout this dialog.
        Text(
                text = if (isRussianUi) "Сбросить жанр?" else stringResource(R.string.reset_genre),
                color = Color.White,
                fontSize = sizes.sp(18),
                fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Body of the reset-genre confirmation, with an optional country.
 */
@Composable
private fun resetConfirmDialogLambda120(
    sizes: AdaptedSizes,
    isRussianUi: Boolean,
    countryName: String?,
    genreLabel: String,
) {
    Column(verticalArrangement = Arrangement.spacedBy(sizes.dp(8)), horizontalAlignment = Alignment.Start) {
        // Four cases, language times whether a country is known. Resource strings must take
        // genreLabel first and countryName second, matching the format argument order.
        Text(
                text =
                        if (isRussianUi)
                                if (countryName != null)
                                        "Вы уверены, что хотите сбросить жанр \"$genreLabel\" для страны $countryName?"
                                else "Вы уверены, что хотите сбросить жанр \"$genreLabel\"?"
                        else if (countryName != null)
                                String.format(
                                        stringResource(R.string.want_reset_genre_for_country),
                                        genreLabel,
                                        countryName
                                )
                        else String.format(stringResource(R.string.want_reset_genre), genreLabel),
                color = Color.White.copy(alpha = 0.9f),
                fontSize = sizes.sp(14)
        )

        // Secondary note, dimmed to alpha 0.6 against 0.9 for the main question.
        Text(
                text =
                        if (isRussianUi) "Все станции этого жанра будут загружены заново с сервера."
                        else stringResource(R.string.all_stations_reloaded),
                color = Color.White.copy(alpha = 0.6f),
                fontSize = sizes.sp(13)
        )

        Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(sizes.dp(8)),
                color = AppColors.surfaceVariant.copy(alpha = 0.5f)
        ) {
            resetConfirmDialogLambda120Lambda119Lambda118(sizes, isRussianUi)
        }
    }
}
