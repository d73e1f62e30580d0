/*
 * Draws the header of a subgenre modal: a bold display name with the favorite and total counts on
 * one row, and below it three mode buttons. SubGenreHeader resolves the localized strings and
 * scales every dimension through sizes, then hands those values to ModeButton, which keeps no
 * state of its own. Each button's highlight comes from comparing its mode with currentMode, so the
 * caller owns the mode and must pass the new value back for the highlight to move. Only the
 * favorites button carries a badge, and it shows favoriteCount.
 */
package com.raltaro.radio

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Header for subgenre modals
 * Resolves the localized texts, the display name and the adaptive sizes of the header, then draws
 * the name with its counts over the three mode buttons
 */
@Composable
fun SubGenreHeader(
    mainGenre: String,
    currentMode: MainViewModel.SubGenreViewMode,
    onModeChange: (MainViewModel.SubGenreViewMode) -> Unit,
    favoriteCount: Int,
    totalCount: Int,
    compact: Boolean = false,
    sizes: AdaptedSizes
) {
    // Проверяем, является ли это кодом страны (2 символа A-Z)
    val isCountryCode = mainGenre.length == 2 && mainGenre.all { it.isLetter() && it.isUpperCase() }
    
    // Локализованные строки счётчиков и режимов
    val favoritesFormat = stringResource(R.string.subgenre_favorites_count)
    // These count strings are used as String.format patterns further down, each with its count as
    // the only argument.
    val totalFormat = stringResource(R.string.subgenre_total_count)
    val modeAllText = stringResource(R.string.subgenre_mode_all)
    val modeSubgenresText = stringResource(R.string.subgenre_mode_subgenres)
    val modeFavoritesText = stringResource(R.string.subgenre_mode_favorites)
    
    // Display name: upper case for country codes, capitalized for others
    val displayName = when {
        isCountryCode -> mainGenre.uppercase()  // AU → AU
        // Only the first character is changed, so "deep house" becomes "Deep house". An empty name
        // skips this branch and is shown as it is.
        mainGenre.isNotEmpty() -> mainGenre.replaceFirstChar { it.uppercase() }
        else -> mainGenre
    }
    
    // Адаптивные размеры
    val horizontalPadding = sizes.dp(16)
    // Every size is derived from sizes rather than fixed, so the whole header scales together.
    val verticalPadding = sizes.dp(8)
    val nameFontSize = sizes.sp(16)
    val titleFontSize = sizes.sp(12)
    // countsFontSize is also the label size of the mode buttons, and modeButtonFontSize is used
    // only for the badge digits.
    val countsFontSize = sizes.sp(10)
    val badgeSize = sizes.dp(16)
    val modeButtonFontSize = sizes.sp(8)
    val modeButtonCornerRadius = sizes.dp(8)
    val modeButtonHorizontalPadding = sizes.dp(6)
    val modeButtonVerticalPadding = sizes.dp(4)
    val modeButtonSpacing = sizes.dp(4)
    // modeButtonPadding is the gap between buttons, while modeButtonSpacing is the gap between a
    // label and its badge inside one button.
    val modeButtonPadding = sizes.dp(4)
    val spacing = sizes.dp(6)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = horizontalPadding, vertical = verticalPadding),
        verticalArrangement = Arrangement.spacedBy(spacing)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(spacing)
        ) {
            // In compact mode the name drops to titleFontSize. The counts next to it keep the same
            // size in both modes.
            Text(
                text = displayName,
                color = AppColors.textPrimary,
                fontSize = if (compact) titleFontSize else nameFontSize,
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )
            // Both formatted counts are joined by a middle dot, giving "favorites text · total
            // text" on one line.
            Text(
                text = "${favoritesFormat.format(favoriteCount)} · ${totalFormat.format(totalCount)}",
                color = AppColors.textMuted,
                fontSize = countsFontSize,
                maxLines = 1
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(modeButtonPadding)) {
            // The list order fixes the on-screen order, left to right: LIST, ALL_SUBGENRES,
            // FAVORITES. A click only reports its own mode through onModeChange. The header never
            // changes currentMode itself.
            listOf(
                MainViewModel.SubGenreViewMode.LIST to modeAllText,
                MainViewModel.SubGenreViewMode.ALL_SUBGENRES to modeSubgenresText,
                MainViewModel.SubGenreViewMode.FAVORITES to modeFavoritesText
            ).forEach { (mode, label) ->
                ModeButton(
                    label = label,
                    selected = mode == currentMode,
                    onClick = { onModeChange(mode) },
                    badge = if (mode == MainViewModel.SubGenreViewMode.FAVORITES) favoriteCount.toString() else null,
                    cornerRadius = modeButtonCornerRadius,
                    horizontalPadding = modeButtonHorizontalPadding,
                    verticalPadding = modeButtonVerticalPadding,
                    labelFontSize = countsFontSize,
                    spacing = modeButtonSpacing,
                    badgeSize = badgeSize,
                    badgeFontSize = modeButtonFontSize,
                    sizes = sizes
                )
            }
        }
    }
}

/**
 * Individual mode button with optional badge
 */
@Composable
fun ModeButton(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    badge: String? = null,
    cornerRadius: androidx.compose.ui.unit.Dp = 8.dp,
    horizontalPadding: androidx.compose.ui.unit.Dp = 6.dp,
    verticalPadding: androidx.compose.ui.unit.Dp = 4.dp,
    labelFontSize: TextUnit = 10.sp,
    spacing: androidx.compose.ui.unit.Dp = 4.dp,
    badgeSize: androidx.compose.ui.unit.Dp = 16.dp,
    badgeFontSize: TextUnit = 8.sp,
    sizes: AdaptedSizes
) {
    // Modifier order matters here. clip comes before background so the tint follows the rounded
    // corners. clickable comes before padding so the padded area also accepts taps.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(cornerRadius))
            .background(if (selected) AppColors.primary.copy(alpha = 0.2f) else Color.Transparent)
            .clickable { onClick() }
            .padding(horizontal = horizontalPadding, vertical = verticalPadding)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(spacing)
        ) {
            // Selection is shown twice: the label turns primary and bold, and the box behind it
            // gets a tint at 20% alpha.
            Text(
                text = label,
                color = if (selected) AppColors.primary else AppColors.onSurfaceVariant,
                fontSize = labelFontSize,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                maxLines = 1
            )
            
            // The badge is drawn only when a value is passed, which SubGenreHeader does just for
            // FAVORITES.
            if (badge != null) {
                // Making the corner radius half the side length turns the square into a circle.
                // For example, a 16dp badge has an 8dp radius.
                Box(
                    modifier = Modifier
                        .size(badgeSize)
                        .clip(RoundedCornerShape(badgeSize / 2))
                        .background(AppColors.primary),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = badge,
                        color = Color.White,
                        fontSize = badgeFontSize,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}
