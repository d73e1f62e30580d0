/*
 * Renders one radio station as a tappable card row with a circular logo, the name, bitrate, a
 * normalized codec label, the country and an optional 1-based position badge. StationCard reads a
 * shared memory state, so remote images are skipped while memory is critical. It also keeps a
 * local flag that tracks whether the favicon loaded, which switches the logo background from
 * gradient to white and adds a thin outline. Codec text goes through formatCodec, and
 * StationNumberBadge is drawn as a sibling of the Card inside the outer Box, so it overlaps the
 * card edge without being inside the Card. All dimensions pass through AdaptedSizes.dp and sp.
 */
package com.raltaro.radio

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.zIndex
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.raltaro.radio.data.RadioStation

/**
 * Adaptive StationCard with reusable StationNumberBadge
 * Features:
 * - Responsive sizing through AdaptedSizes
 * - Number badge drawn outside the clickable card
 */
@Composable
fun StationCard(
    station: RadioStation, 
    onClick: () -> Unit,
    index: Int = -1, 
    sizes: AdaptedSizes
) {
    // Collected as Compose state so the card recomposes when the memory state changes; once it
    // turns critical, the next recomposition shows initials instead of the favicon.
    val memoryState by MemoryMonitor.memoryState.collectAsState()
    val shouldLoadImages = !memoryState.isCritical
    // Remembered per card instance. The AsyncImage callbacks and the initials branch write it, and
    // both the logo background choice and the outline overlay read it.
    var isFaviconLoaded by remember { mutableStateOf(false) }
    
    // The outer Box holds the Card and the badge as siblings so the badge can be offset over the
    // card's corner; this padding sits outside the Card and therefore outside its clickable
    // modifier.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = sizes.dp(8), vertical = sizes.dp(4)) // Outside gesture detection
    ) {
        // Clickable is applied directly on the Card, so the tap area matches the card bounds; the
        // card has a transparent container and an elevation of 2 scaled dp.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onClick() }, // Direct click, no padding/external modifiers
            shape = RoundedCornerShape(sizes.dp(12)),
            colors = CardDefaults.cardColors(
                containerColor = Color.Transparent
            ),
            elevation = CardDefaults.cardElevation(sizes.dp(2)),
            border = null // No border
        ) {
            // The row has 4 dp of inner padding and 12 dp gaps, and the text column takes the
            // remaining width through weight(1f).
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(sizes.dp(4)),
                horizontalArrangement = Arrangement.spacedBy(sizes.dp(12)),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Station favicon/logo
                Box(
                    modifier = Modifier
                        .size(sizes.dp(56))
                        .clip(CircleShape)
                        .then(
                            if (isFaviconLoaded) {
                                // A loaded favicon sits on white, so transparent areas of the
                                // image show white instead of the gradient.
                                Modifier.background(Color.White)
                            } else {
                                // The gradient shows while loading, after a load error, or behind
                                // the initials.
                                Modifier.background(
                                    Brush.horizontalGradient(
                                        colors = listOf(AppColors.primary, AppColors.primaryDark)
                                    )
                                )
                            }
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // Show favicon if available and memory allows, else show initials
                    if (!station.favicon.isNullOrBlank() && shouldLoadImages && !station.favicon.isNullOrBlank()) {
                        // Coil loads the favicon URL with a crossfade, and the callbacks keep
                        // isFaviconLoaded in step with the request: false while loading or on
                        // error, true on success. Crop scaling fills the 56 dp circle and trims
                        // non-square images.
                        AsyncImage(
                            model = ImageRequest.Builder(LocalContext.current)
                                .data(station.favicon)
                                .crossfade(true)
                                .build(),
                            contentDescription = station.name,
                            modifier = Modifier.fillMaxSize(),
                            onLoading = { isFaviconLoaded = false },
                            onSuccess = { isFaviconLoaded = true }, //Set state on load
                            onError = { isFaviconLoaded = false },  // Reset state on error
                            contentScale = ContentScale.Crop,
                        )
                    } else {
                        // Clears the flag whenever initials are shown, for example when memory
                        // becomes critical after a favicon had loaded, so the gradient returns and
                        // the outline disappears.
                        isFaviconLoaded = false // Ensure it's reset when no favicon is shown

                        // Initials are the first two characters of the name in upper case, so
                        // "jazz fm" gives "JA". A one-character name yields a single letter.
                        Text(
                            text = station.name.take(2).uppercase(),
                            color = Color.White,
                            fontSize = sizes.sp(18),
                            fontWeight = FontWeight.Bold
                        )
                    }
                    
                    // Border only once the favicon has loaded
                    if (isFaviconLoaded) {
                        // The overlay draws a 1 dp light grey circular outline on top of the
                        // loaded image, so a logo with white edges stays separated from the card.
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .border(sizes.dp(1), Color(0xFFE0E0E0), CircleShape)
                        )
                    }

                }

                // Station info
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .background(Color.Transparent),
                    verticalArrangement = Arrangement.spacedBy(sizes.dp(4)),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Station name
                    Text(
                        text = station.name,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = sizes.sp(14),
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.titleSmall
                    )
                    
                    // Technical info row
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(sizes.dp(8)),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Bitrate
                        if (station.bitrate != null && station.bitrate > 0) {
                            // Shown only for a positive bitrate, so a null or 0 value adds no
                            // label; for example, 128 renders "128 kbps".
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(sizes.dp(2)),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Icon(
                                    Icons.AutoMirrored.Outlined.VolumeUp,
                                    contentDescription = null,
                                    modifier = Modifier.size(sizes.dp(12)),
                                    tint = AppColors.primary
                                )
                                Text(
                                    text = "${station.bitrate} kbps",
                                    color = AppColors.primary,
                                    fontSize = sizes.sp(11),
                                    fontWeight = FontWeight.Medium,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        }
                        
                        // Codec badge
                        if (!station.codec.isNullOrBlank()) {
                            // The Surface forms a rounded chip tinted with the success colour at
                            // 15% alpha behind the codec text.
                            Surface(
                                shape = RoundedCornerShape(sizes.dp(4)),
                                color = AppColors.success.copy(alpha = 0.15f)
                            ) {
                                // This call is reached only with a non-blank codec, so
                                // formatCodec's "N/A" result never appears here.
                                Text(
                                    text = formatCodec(station.codec),
                                    color = AppColors.success,
                                    fontSize = sizes.sp(9),
                                    fontWeight = FontWeight.Bold,
                                    maxLines = 1,
                                    modifier = Modifier.padding(horizontal = sizes.dp(6), vertical = sizes.dp(0))
                                )
                            }
                        }
                    }
                    
                    // Country info
                    if (!station.country.isNullOrBlank()) {
                        // The whole location row is omitted when country is null or blank; long
                        // country names are cut to one line with an ellipsis.
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(sizes.dp(4)),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                Icons.Filled.LocationOn,
                                contentDescription = null,
                                modifier = Modifier.size(sizes.dp(14)),
                                tint = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                            Text(
                                text = station.country,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = sizes.sp(12),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }

            }
        }
        
        // Reusable station number badge - positioned outside the clickable card
        if (index >= 0) {
            // index is 0-based and the badge shows index + 1, so index 0 shows "1" and the default
            // of -1 shows no badge. The offset pulls the badge 4 dp past the card's left edge and
            // 16 dp down, and zIndex 1 draws it above the card.
            StationNumberBadge(
                number = index + 1,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .offset(x = sizes.dp(-4), y = sizes.dp(16))
                    .zIndex(1f),
                sizes = sizes
            )
        }
    }
}

/**
 * Helper function to format codec string
 */
private fun formatCodec(codec: String?): String {
    // A null or blank codec returns "N/A" before any matching.
    if (codec.isNullOrBlank()) return "N/A"
    
    // Matching is by case-insensitive substring, and the first hit in this order wins: "OGG/Opus"
    // gives "OGG" because ogg is tested before opus, and "HE-AAC" gives "AAC". Anything unmatched
    // falls back to its first three characters upper-cased, so "vorbis" gives "VOR".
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

/**
 * Reusable station number badge component
 */
@Composable
fun StationNumberBadge(
    number: Int,
    modifier: Modifier = Modifier,
    sizes: AdaptedSizes
) {
    // Responsive badge sizing
    val badgeSize = when {
        // Badge diameter grows with the digit count: 24 dp for one digit, 28 dp for two, and 32 dp
        // for three or more, so 42 gets 28 dp.
        number >= 100 -> sizes.dp(32) // Slightly larger for 3-digits
        number >= 10 -> sizes.dp(28)
        else -> sizes.dp(24)
    }
    
    // Responsive font sizing - smaller fonts for more digits
    val fontSize = when {
        // Font size shrinks as digits are added (12, 9, 7 sp), so a value such as "100" fits
        // inside the 32 dp circle.
        number >= 100 -> sizes.sp(7)
        number >= 10 -> sizes.sp(9)
        else -> sizes.sp(12)
    }

    // Better centering based on digit count
    val horizontalOffset = when {
        // Only single-digit numbers get a 0.5 dp shift to the right; larger numbers get none.
        number >= 100 -> sizes.dp(0)
        number >= 10 -> sizes.dp(0)
        else -> sizes.dp(0.5f) // Needs slight right shift for single digit
    }

    // Vertical centering adjustment
    val verticalOffset = when {
        // The text is lifted by 4 dp for one digit, 2 dp for two and 1 dp for three or more.
        // Offset moves only where the text is drawn, so the badge's measured size is unchanged.
        number >= 100 -> sizes.dp(-1) // Move up slightly for 3 digits
        number >= 10 -> sizes.dp(-2)
        else -> sizes.dp(-4)
    }
    
    // Simple badge - NO interactions, just visual
    val badgeModifier =  modifier
        .size(badgeSize)
        .clip(CircleShape)
        .background(
            brush = Brush.horizontalGradient(
                colors = listOf(AppColors.primary, AppColors.primaryDark)
            )
        )
        .border(sizes.dp(0.5f), Color.White.copy(alpha = 0.8f), CircleShape)
    
    // The caller's modifier comes first in badgeModifier, so the alignment and offset from
    // StationCard place the badge before size, clip, gradient and the 0.5 dp translucent white
    // border apply; the Box then centres the number.
    Box(
        modifier = badgeModifier,
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = number.toString(),
            color = Color.White,
            fontSize = fontSize,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.offset(x = horizontalOffset, y = verticalOffset)
        )
    }
}
