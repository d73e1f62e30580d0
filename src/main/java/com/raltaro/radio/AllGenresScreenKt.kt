/*
 * Builds a confirmation dialog for resetting a genre, which may be tied to a country.
 * ResetConfirmDialog checks whether the country code is a two-letter upper-case code. It then
 * passes the same sizes and language flag to four private composables that fill the AlertDialog's
 * title, body, confirm and dismiss slots. Each text picks either a hard-coded Russian string or a
 * string resource based on that flag, and every dimension goes through AdaptedSizes.dp or sp. The
 * confirm button calls onConfirm, while the cancel button, an outside tap or back call onDismiss.
 */
package com.raltaro.radio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

/**
 * The title row shows a 32-unit flag image when showFlag is set, otherwise a 24-unit Refresh icon
 * in the warning color, followed by the bold heading. showFlag comes from isUpperCaseCode, so
 * flagUrl is a non-null two-letter code whenever the flag branch runs.
 */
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
            // The bundled asset named by the lowercased flag value is the source, and the upper-case
            // code is shown when it cannot be loaded.
            val fallbackUrl = "file:///android_asset/flags/${flagUrl?.lowercase()}.png"
            CachedImage(
                    url = fallbackUrl,
                    defaultText = flagUrl?.uppercase(),
                    modifier = Modifier.size(sizes.dp(32)).clip(RoundedCornerShape(sizes.dp(4))),
                    contentDescription = flagUrl?.uppercase() ?: "",
                    showLoading = false
            )
        } else {
            Icon(
                    Icons.Default.Refresh,
                    contentDescription = null,
                    modifier = Modifier.size(sizes.dp(24)),
                    tint = AppColors.warning
            )
        }
        Text(
                text = if (isRussianUi) "Сбросить жанр?" else stringResource(R.string.reset_genre),
                color = Color.White,
                fontSize = sizes.sp(18),
                fontWeight = FontWeight.Bold
        )
    }
}

/**
 * The body holds the question, a note that stations are reloaded from the server, and a boxed
 * warning. countryName receives the dialog's title argument, so a non-null title switches to the
 * wording that names the country.
 */
@Composable
private fun resetConfirmDialogLambda120(
    sizes: AdaptedSizes,
    isRussianUi: Boolean,
    countryName: String?,
    genreLabel: String,
) {
    Column(verticalArrangement = Arrangement.spacedBy(sizes.dp(8)), horizontalAlignment = Alignment.Start) {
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

        Text(
                text =
                        if (isRussianUi) "Все станции этого жанра будут загружены заново с сервера."
                        else stringResource(R.string.all_stations_reloaded),
                color = Color.White.copy(alpha = 0.6f),
                fontSize = sizes.sp(13)
        )

        // A translucent surface-variant box sets the warning row apart from the text above it.
        Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(sizes.dp(8)),
                color = AppColors.surfaceVariant.copy(alpha = 0.5f)
        ) {
            resetConfirmDialogLambda120Lambda119Lambda118(sizes, isRussianUi)
        }
    }
}

// Note under the question: the reset cannot be undone.
@Composable
private fun resetConfirmDialogLambda120Lambda119Lambda118(sizes: AdaptedSizes, isRussianUi: Boolean) {
    Row(
        modifier = Modifier.padding(sizes.dp(8)),
        horizontalArrangement = Arrangement.spacedBy(sizes.dp(8)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Default.Warning, contentDescription = null, modifier = Modifier.size(sizes.dp(18)), tint = AppColors.warning)
        Text(
                text = if (isRussianUi) "Это действие нельзя отменить." else stringResource(R.string.action_cannot_be_undone),
                color = Color.White.copy(alpha = 0.8f),
                fontSize = sizes.sp(12)
        )
    }
}

/**
 * This button only forwards the tap to onConfirm. AlertDialog does not close itself, so the caller
 * has to stop showing it.
 */
@Composable
private fun confirmButtonContent(sizes: AdaptedSizes, onConfirm: () -> Unit, isRussianUi: Boolean) {
    TextButton(onClick = onConfirm) {
        Text(
                text = if (isRussianUi) "Сбросить" else stringResource(R.string.reset),
                color = AppColors.error,
                fontSize = sizes.sp(14),
                fontWeight = FontWeight.Bold
        )
    }
}

/**
 * The cancel button calls the same onDismiss that the dialog uses for its own dismiss requests.
 */
@Composable
private fun dismissButtonContent(onDismiss: () -> Unit, isRussianUi: Boolean, sizes: AdaptedSizes) {
    TextButton(onClick = onDismiss) {
        Text(
                text = if (isRussianUi) "Отмена" else stringResource(R.string.cancel),
                color = Color.White.copy(alpha = 0.8f),
                fontSize = sizes.sp(14)
        )
    }
}

/**
 * Returns true only for a non-null string of exactly two characters that are each upper-case
 * letters. "DE" passes, while "de", "D1", "DEU" and null fail. Kotlin's Char tests are
 * Unicode-aware, so two upper-case non-Latin letters also pass.
 */
private fun isUpperCaseCode(code: String?): Boolean {
    if (code == null || code.length != 2) return false
    for (ch in code) {
        if (!ch.isLetter() || !ch.isUpperCase()) return false
    }
    return true
}

@Composable
fun ResetConfirmDialog(
    genreName: String,
    title: String? = null,
    countryCode: String? = null,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    isPremium: Boolean = false,
    sizes: com.raltaro.radio.AdaptedSizes
) {
    // Only a valid code shows a flag. Any other value, including null or lower case, falls back to
    // the Refresh icon.
    val isCountry = isUpperCaseCode(countryCode)

    // These content colors are only defaults, because every Text in the slots sets its own color.
    val dialogBg = AppColors.surface
    val dialogTitleColor = Color.White
    val dialogTextColor = Color.White.copy(alpha = 0.9f)

    val dialogShape: Shape = RoundedCornerShape(sizes.dp(20))

    // isPremium is passed as the isRussianUi flag of every slot, so true selects the hard-coded
    // Russian texts. title becomes the country name in the body, while countryCode drives only the
    // flag.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { resetConfirmDialogLambda116(sizes, isCountry, countryCode, isPremium) },
        text = { resetConfirmDialogLambda120(sizes, isPremium, title, genreName) },
        confirmButton = { confirmButtonContent(sizes, onConfirm, isPremium) },
        dismissButton = { dismissButtonContent(onDismiss, isPremium, sizes) },
        containerColor = dialogBg,
        shape = dialogShape,
        titleContentColor = dialogTitleColor,
        textContentColor = dialogTextColor,
        tonalElevation = sizes.dp(8)
    )
}
