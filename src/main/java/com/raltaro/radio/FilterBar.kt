/*
 * Draws a full-width strip with a horizontally scrolling row of genre chips and a sort button at
 * its right end. The chip list always starts with "All", and any other entry made of two uppercase
 * letters is shown as a country chip with a flag taken from the app's assets. Which chip is
 * selected is decided only by comparing each entry with selectedGenre, and a tap passes that
 * entry's string to onGenreSelected. Every size is scaled by 0.85 in landscape before it is passed
 * to sizes.dp or sizes.sp, and useRussianStrings swaps some string resources for fixed Russian
 * text.
 */
package com.raltaro.radio

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * FilterBar - adaptive filter panel
 * 
 * Key features:
 * - Horizontal scroll for overflow
 * - Adaptive text sizes based on device
 */
@Suppress("UNUSED_PARAMETER")
@Composable
fun FilterBar(
    genres: List<String>,
    selectedGenre: String,
    selectedLanguage: String,
    selectedBitrate: Int,
    onGenreSelected: (String) -> Unit,
    onLanguageSelected: () -> Unit,
    onBitrateSelected: () -> Unit,
    onSortGenres: () -> Unit = {},
    useRussianStrings: Boolean = false,
    sizes: AdaptedSizes,
    deviceInfo: DeviceInfo,
    modifier: Modifier = Modifier
) {
    // These resources are read on each composition and are used as the labels whenever
    // useRussianStrings is false.
    val allText = stringResource(R.string.all)
    val languageText = stringResource(R.string.language)
    val bitrateText = stringResource(R.string.bitrate)
    val genresText = stringResource(R.string.genres)
    val sortGenresText = stringResource(R.string.sort_genres)

    // Adaptive scaling based on device
    val scaleFactor = if (deviceInfo.isLandscape) 0.85f else 1f
    
    // Sizes scaled for the current orientation
    val stableButtonHeight = sizes.dp(36f * scaleFactor)
    // In landscape, 13f * 0.85 gives 11.05 before it goes to sizes.sp, while portrait passes 13.
    val stableFontSize = sizes.sp(13f * scaleFactor)
    val stableIconSize = sizes.dp(20f * scaleFactor)
    val stableIconFilterSize = sizes.dp(16f * scaleFactor)
    // The sort button is set lower than the chips: in landscape it gets 32 * 0.85 = 27.2 against
    // 36 * 0.85 = 30.6 for the chips.
    val sortButtonHeight = sizes.dp(32f * scaleFactor)
    val stableTextFilterSize = sizes.sp(12f * scaleFactor)
    val chipSpacing = sizes.dp(8f * scaleFactor)
    // Used both as the side padding of the genre row and as the inner side padding of the sort
    // button.
    val horizontalPadding = sizes.dp(12f * scaleFactor)
    // One value sets the Column's vertical padding, the gap between chips and the gap before the
    // sort button.
    val buttonSpacing = sizes.dp(8f * scaleFactor)
    
    // Counts how often the filter inputs change
    var logCount by remember { mutableStateOf(0) }
    // The effect restarts when any key changes, and deviceInfo is compared with equals, so the
    // count goes up once on first composition and again on each change. The remembered count is
    // reset when FilterBar leaves the composition.
    LaunchedEffect(genres, selectedGenre, selectedLanguage, selectedBitrate, deviceInfo) {
        // The count is only incremented here and is not read anywhere else in this function.
        logCount++
    }
    
    // The transparent background lets whatever lies behind the bar show through.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = buttonSpacing)
            .background(Color.Transparent),
        verticalArrangement = Arrangement.spacedBy(buttonSpacing),
        horizontalAlignment = Alignment.Start
    ) {
        // Genre filters with adaptive layout
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = horizontalPadding),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Genre chips with horizontal scroll for overflow
            LazyRow(
                state = rememberLazyListState(),
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(buttonSpacing),
                contentPadding = PaddingValues(horizontal = 0.dp)
            ) {
                // Add "All" to the beginning
                val displayGenres = listOf("All") + genres.filter { it != "All" }
                
                // Keys are the genre strings themselves, and a LazyRow needs unique keys, so
                // genres must not repeat. The extra "All" is removed before the list is built. For
                // example, ["Rock", "All", "Jazz"] becomes ["All", "Rock", "Jazz"], and chip
                // identity follows the string if the order changes.
                items(displayGenres.size, key = { index -> displayGenres[index] }) { index ->
                    val genre = displayGenres[index]
                    // Plain string equality, so the "All" chip is selected only when selectedGenre
                    // is exactly "All".
                    val isSelected = selectedGenre == genre
                    // Check if it's a country code (2-letter uppercase)
                    val isCountryCode = genre.length == 2 && genre.all { it.isLetter() && it.isUpperCase() }
                    
                    // A tap sends the raw entry, including the literal "All", not the translated
                    // label. The container colour is set to primary for selected chips as well as
                    // through selectedContainerColor.
                    FilterChip(
                        selected = isSelected,
                        onClick = { onGenreSelected(genre) },
                        label = {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(sizes.dp(4f * scaleFactor))
                            ) {
                                // Show flag for country codes, text for "All" and genres
                                if (isCountryCode) {
                                    // The flag name is the lowercased code, so "DE" points to
                                    // flags/de.png inside the app's assets.
                                    val flagUrl = "file:///android_asset/flags/${genre.lowercase()}.png"
                                    // The flag is 70% of the scaled icon size, for example 20 *
                                    // 0.85 * 0.7 = 11.9 in landscape, and it has no loading
                                    // indicator.
                                    CachedImage(
                                        url = flagUrl,
                                        contentDescription = genre,
                                        modifier = Modifier
                                            .size(stableIconSize * 0.7f)
                                            .clip(RoundedCornerShape(sizes.dp(3f * scaleFactor))),
                                        defaultText = genre.uppercase(),
                                        showLoading = false
                                    )
                                }
                                // Text label with stable size - change text to "Все" when Russian
                                val textLabel = when {
                                    // Only the literal "All" entry is translated. Every other
                                    // genre keeps its own text.
                                    genre == "All" -> if (useRussianStrings) "Все" else allText
                                    // The code test already needs uppercase letters, so
                                    // uppercase() does not change the text here.
                                    isCountryCode -> genre.uppercase()
                                    else -> genre
                                }
                                // The chip text uses a fixed sizes.sp(16) that is not scaled for
                                // landscape, unlike stableFontSize, and it is limited to one line.
                                Text(
                                    text = textLabel,
                                    fontSize = sizes.sp(16),
                                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                                    color = if (isSelected) Color.White else MaterialTheme.colorScheme.onSurfaceVariant,
                                    lineHeight = sizes.sp(16),
                                    maxLines = 1
                                )
                            }
                        },
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = AppColors.primary,
                            selectedLabelColor = Color.White,
                            containerColor = if (isSelected) AppColors.primary else MaterialTheme.colorScheme.surfaceVariant,
                            labelColor = MaterialTheme.colorScheme.onSurfaceVariant
                        ),
                        modifier = Modifier
                            .padding(horizontal = 0.dp, vertical = sizes.dp(2f * scaleFactor))
                            .height(stableButtonHeight),
                        shape = RoundedCornerShape(sizes.dp(20f * scaleFactor))
                    )
                }
            }
            
            // Sort Genres - compact settings-style button
            Button(
                onClick = onSortGenres,
                modifier = Modifier
                    .padding(start = buttonSpacing)
                    .height(sortButtonHeight),
                shape = RoundedCornerShape(sizes.dp(50f * scaleFactor)),
                colors = ButtonDefaults.buttonColors(
                    containerColor = AppColors.primary
                ),
                elevation = ButtonDefaults.buttonElevation(
                    defaultElevation = 0.dp,
                    pressedElevation = sizes.dp(4f * scaleFactor)
                ),
                contentPadding = PaddingValues(horizontal = horizontalPadding)
            ) {
                // The icon and label are 4 * scaleFactor apart, which is 3.4 before sizes.dp in
                // landscape.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(sizes.dp(4f * scaleFactor))
                ) {
                    Icon(
                        Icons.AutoMirrored.Filled.Sort,
                        contentDescription = when {
                            // This is the accessibility description of the icon. The Russian text
                            // replaces the resource instead of being supplied by it.
                            useRussianStrings -> "Сортировка жанров"
                            else -> sortGenresText
                        },
                        modifier = Modifier.size(stableIconFilterSize),
                        tint = Color.White
                    )
                    // The label uses the 12 * scaleFactor size, which is 10.2 in landscape, so it
                    // stays smaller than the chip text.
                    Text(
                        text = when {
                            // Same switch as the icon: the fixed Russian word is used when
                            // useRussianStrings is set, and the genres resource otherwise.
                            useRussianStrings -> "Жанры"
                            else -> genresText
                        },
                        fontSize = stableTextFilterSize,
                        fontWeight = FontWeight.Medium,
                        color = Color.White
                    )
                }
            }
        }
    }
}
