/*
 * Draws one radio station as a tappable tile: a square icon area showing the station's favicon or
 * its initials, corner badges over that square, and the station name underneath. The favicon
 * request reports its progress through Coil callbacks into the remembered isFavoriteIcon flag.
 * That flag switches the icon background from the brand gradient to white and adds a thin frame
 * around the image. The highlighted flag drives several visuals at once: a white-bordered pastel
 * backdrop, a now-playing badge, black text instead of white and a bold name. Every dp and sp
 * value goes through the passed sizes, and DeviceInfo's landscape flag makes the tile narrower.
 */
package com.raltaro.radio

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.zIndex
import coil.compose.AsyncImage
import com.raltaro.radio.data.RadioStation

/**
 * The caller supplies the station, the tap action and the display flags; the tile keeps only the
 * favicon load state itself. The default number of -1 hides the number badge, and showFlag alone
 * does not guarantee a country badge.
 */
@Composable
fun GenreStationCardOptimized(
    station: RadioStation,
    onClick: () -> Unit,
    number: Int = -1,
    label: String? = null,
    plainLabel: Boolean = false,
    showFlag: Boolean = false,
    highlighted: Boolean = false,
    sizes: AdaptedSizes,
    deviceInfo: DeviceInfo
) {
    val context = LocalContext.current
    // True only after the favicon request has succeeded. Loading and error reset it, so the
    // gradient shows until an image actually arrives. It is remembered without a key, so it keeps
    // its value across station changes until the next callback fires.
    var isFavoriteIcon by remember { mutableStateOf(false) }
    // Set by the same Coil callbacks, true after a failed load and false on loading or success.
    var iconLoadError by remember { mutableStateOf(false) }

    // Определяем протокол по URL
    val isHttps = remember(station.url) {
        // Keyed on the URL, so the check reruns only when the URL changes; comparing with true
        // turns a null URL into false.
        station.url?.startsWith("https://", ignoreCase = true) == true
    }
    val isHttp = remember(station.url) {
        // Excluding isHttps keeps the two flags mutually exclusive, so at most one lock style is
        // chosen.
        station.url?.startsWith("http://", ignoreCase = true) == true && !isHttps
    }
    val showProtocolBadge = isHttps || isHttp

    // The whole tile, including the name text, is one click target; its width is 65 scaled dp in
    // landscape and 80 otherwise.
    Box(
        modifier = Modifier
            .width(if (deviceInfo.isLandscape) sizes.dp(65) else sizes.dp(80))
            .zIndex(0f)
            .clickable {
                // Tapping only forwards to the caller; the card changes no state of its own on
                // click.
                onClick()
            },
        contentAlignment = Alignment.TopStart
    ) {
        // Белая рамка выделения
        if (highlighted) {
            // Drawn first inside the tile, so the icon and name paint over this backdrop.
            // matchParentSize makes it cover the full tile height, name included.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .border(
                        sizes.dp(3),
                        Color.White,
                        RoundedCornerShape(sizes.dp(16))
                    )
                    .background(
                        // Пастельный градиент
                        Brush.horizontalGradient(
                            colors = listOf(
                                Color(0xFFFBE5FF), // Светло-розовый
                                Color(0xFFFFE7E5), // Персиковый
                                Color(0xFFF9FFE5), // Светло-желтый
                                Color(0xFFE5FFF1), // Мятный
                                Color(0xFFE5EEFF)  // Светло-голубой
                            )
                        ),
                        RoundedCornerShape(sizes.dp(4))
                    )

            )
        }

        // Stacks the square icon area, a spacer and the name, all centred horizontally within the
        // tile width.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Иконка станции
            Box(
                modifier = Modifier
                    .size(if (deviceInfo.isLandscape) sizes.dp(65) else sizes.dp(80))
            ) {
                // Clipping to 4 dp rounds the corners of both the background and the favicon drawn
                // inside it.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(RoundedCornerShape(sizes.dp(4)))
                        .then(
                            // Белый фон, если иконка загрузилась, иначе градиент
                            if (isFavoriteIcon) {
                                // A white backdrop is used only once the image has loaded, so
                                // transparent parts of a favicon show white rather than the
                                // gradient.
                                Modifier.background(Color.White)
                            } else {
                                // Shown while loading, after an error, and for stations without a
                                // favicon.
                                Modifier.background(
                                    androidx.compose.ui.graphics.Brush.horizontalGradient(
                                        colors = listOf(
                                            AppColors.primary,
                                            AppColors.primaryDark
                                        )
                                    )
                                )
                            }
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // A null, empty or whitespace-only favicon skips the network request and falls
                    // through to the initials. When a favicon exists but fails to load, no
                    // initials are drawn; only the gradient shows.
                    if (!station.favicon.isNullOrBlank()) {
                        // Используем AsyncImage из Coil для загрузки иконки
                        AsyncImage(
                            model = coil.request.ImageRequest.Builder(LocalContext.current)
                                .data(station.favicon)
                                .crossfade(true)
                                .size(coil.size.Size(60, 60))
                                .build(),
                            contentDescription = station.name,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                            onLoading = {
                                isFavoriteIcon = false
                                iconLoadError = false
                            },
                            onSuccess = {
                                isFavoriteIcon = true
                                iconLoadError = false
                            },
                            onError = {
                                iconLoadError = true
                                isFavoriteIcon = false
                            }
                        )
                    } else {
                        // Keeps the white background and frame off for stations that have no
                        // favicon.
                        isFavoriteIcon = false
                        // Uses the first two characters of the name, so "jazz fm" shows "JA", a
                        // one-letter name shows one letter, and an empty name shows nothing.
                        Text(
                            text = station.name.take(2).uppercase(),
                            color = if (highlighted) Color.Black else Color.White,
                            fontSize = sizes.sp(22),
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.align(Alignment.Center)
                        )
                    }
                    
                    // Рамка на иконке только при загруженном изображении
                    if (isFavoriteIcon) {
                        // Drawn after the image so the 0.5 dp frame lies on top of it; the frame
                        // turns white on a highlighted tile.
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .border(sizes.dp(0.5f), if (highlighted) Color.White else Color(0xFFE0E0E0), RoundedCornerShape(sizes.dp(16)))
                        )
                    }
                }
                
                // Бейджик "текущая станция" (если активна)
                if (highlighted) {
                    // The negative x and positive y offsets push the badge 4 dp past the icon's
                    // lower-left corner. It is a sibling of the clipped icon box, so the overhang
                    // stays visible.
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .offset(sizes.dp(-4), sizes.dp(4))
                            .size(sizes.dp(24))
                            .clip(RoundedCornerShape(sizes.dp(4)))
                            .background(
                                androidx.compose.ui.graphics.Brush.horizontalGradient(
                                    colors = listOf(
                                        AppColors.success,
                                        Color(0xFF2E7D32)
                                    )
                                )
                            )
                            .border(sizes.dp(0.5f), Color.White, RoundedCornerShape(sizes.dp(4)))
                            .zIndex(1f),
                        contentAlignment = Alignment.Center
                    ) {
                        // With plainLabel set, the accessibility text is a fixed literal instead
                        // of the string resource.
                        Icon(
                            imageVector = Icons.Default.PlayArrow,
                            contentDescription = if (plainLabel)
                                "Сейчас играет" else stringResource(R.string.now_playing),
                            modifier = Modifier.size(sizes.dp(14)),
                            tint = Color.White
                        )
                    }
                }
                
                // Значок страны в кружке
                if (showFlag && !station.countrycode.isNullOrBlank() && genreIconStr == "All") {
                    // Кружок со страной
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .offset(sizes.dp(-4), sizes.dp(4))
                            .size(sizes.dp(24))
                            .clip(CircleShape)
                            .background(AppColors.surface.copy(alpha = 0.7f))
                            .border(sizes.dp(0.5f), Color.White.copy(alpha = 0.8f), CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        // Builds an asset path from the lowercased country code, so "DE" maps to
                        // flags/de.png inside the app's assets.
                        val fileUrl = "file:///android_asset/flags/${station.countrycode.lowercase()}.png"
                        // This badge uses the same corner and offset as the now-playing badge and
                        // is composed after it, so when both appear it lies on top.
                        if (fileUrl.isNotBlank()) {
                            // defaultText passes the uppercased country code to CachedImage along
                            // with the asset URL.
                            CachedImage(
                                url = fileUrl,
                                contentDescription = station.country ?: station.countrycode,
                                modifier = Modifier
                                    .fillMaxSize()
                                    .padding(sizes.dp(1))
                                    .clip(CircleShape),
                                defaultText = station.countrycode.uppercase()
                            )
                        } else {
                            // Plain country-code text shown in this branch in place of an image.
                            Text(
                                text = station.countrycode.uppercase(),
                                color = Color.White,
                                fontSize = sizes.sp(10),
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
                
                // Значок протокола
                if (showProtocolBadge) {
                    // Badge с замком для HTTPS, с открытым замком для HTTP (нижний правый угол)
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .offset(sizes.dp(4), sizes.dp(4))
                            .size(sizes.dp(22))
                            .clip(RoundedCornerShape(sizes.dp(4)))
                            .background(
                                if (isHttps) AppColors.success else AppColors.warning
                            )
                            .border(sizes.dp(0.5f), Color.White.copy(alpha = 0.6f), RoundedCornerShape(sizes.dp(4))),
                        contentAlignment = Alignment.Center
                    ) {
                        // The icon and its description follow the same isHttps choice as the badge
                        // colour, success for HTTPS and warning for HTTP.
                        Icon(
                            imageVector = if (isHttps) Icons.Default.Lock else Icons.Default.LockOpen,
                            contentDescription = if (isHttps) "HTTPS" else "HTTP",
                            modifier = Modifier.size(sizes.dp(12)),
                            tint = Color.White
                        )
                    }
                }

                // Значок номера (если номер доступен)
                if (number >= 0) {
                    // Offset 4 dp up and left, so it overhangs the top-left corner of the icon. A
                    // number of 0 still shows; only negative values hide it.
                    StationNumberBadge(
                        number = number,
                        modifier = Modifier.align(Alignment.TopStart)
                            .offset(sizes.dp(-4), sizes.dp(-4)),
                        sizes = sizes
                    )
                }
            }
            
            // Отступ перед названием
            Spacer(modifier = Modifier.height(sizes.dp(8)))
            
            // Название
            Text(
                text = station.name,
                color =  if (highlighted) Color.Black else Color.White,
                fontSize = sizes.sp(12),
                fontWeight = if (highlighted) FontWeight.Bold else FontWeight.Normal,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                lineHeight = sizes.sp(12)
            )
        }
    }
}
