/*
 * Provides helpers for a genre row of radio stations: label formatting for genres and country
 * codes, favourite and reset icons, horizontal scroll centring, and a LazyListScope extension that
 * emits the row's items. buildGenreRow emits one placeholder card when the genre has no stations.
 * Otherwise it emits one card per station and, while more pages exist, a load-more item. The
 * placeholder and the button both report the genre and its current page through onLoadMore.
 * performCentering measures against the viewport width from the list's latest layout.
 */
package com.raltaro.radio

import android.content.res.Resources
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Star as OutlinedStar
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.raltaro.radio.data.RadioStation
import kotlin.coroutines.cancellation.CancellationException

fun createListState(): LazyListState = LazyListState()

/**
 * Formats the genre label. "all" in any case becomes "All", and a genre of exactly two uppercase
 * letters such as "US" stays all caps. Anything else only gets its first character capitalised, so
 * "jazz" becomes "Jazz" and "us" becomes "Us".
 */
fun displayGenre(stations: GenreStations): String {
    return when {
        stations.genre.equals("All", ignoreCase = true) -> "All"
        stations.genre.length == 2 && stations.genre.all { it.isLetter() && it.isUpperCase() } -> stations.genre.uppercase()
        else -> stations.genre.replaceFirstChar { it.uppercase() }
    }
}

fun countStations(stations: GenreStations): Int = stations.stations.size

/**
 * Passes only the genre string to the callback, not the station list.
 */
fun notifyGenreSelected(stations: GenreStations, onSelected: (String) -> Unit) {
    onSelected(stations.genre)
}

fun notifyGenreChosen(stations: GenreStations, onSelected: (String) -> Unit) {
    onSelected(stations.genre)
}

fun getCountryName(countryCode: String): String {
    // Matching ignores case, so "de" gives "Germany". An unknown code is returned as given, so
    // "xx" stays "xx".
    return when (countryCode.uppercase()) {
        "RU" -> "Russia"
        "BY" -> "Belarus"
        "KZ" -> "Kazakhstan"
        "UA" -> "Ukraine"
        "US" -> "USA"
        "GB" -> "United Kingdom"
        "DE" -> "Germany"
        "FR" -> "France"
        "IT" -> "Italy"
        "ES" -> "Spain"
        "PL" -> "Poland"
        "NL" -> "Netherlands"
        "CA" -> "Canada"
        "MX" -> "Mexico"
        "JP" -> "Japan"
        "CN" -> "China"
        "KR" -> "Korea"
        "IN" -> "India"
        "AU" -> "Australia"
        "BR" -> "Brazil"
        "AE" -> "UAE"
        "SA" -> "Saudi Arabia"
        "TR" -> "Turkey"
        "EG" -> "Egypt"
        "ZA" -> "South Africa"
        "BE" -> "Belgium"
        "AR" -> "Argentina"
        "PT" -> "Portugal"
        else -> countryCode
    }
}

/**
 * Centres the item at index in the viewport. Any exception from the scroll other than
 * cancellation is swallowed, so a failed scroll leaves the list where it was.
 */
suspend fun performCentering(index: Int, listState: LazyListState, sizes: AdaptedSizes, deviceInfo: DeviceInfo) {
    // Reads the layout that was last measured, so the viewport width is the one from the most
    // recent pass.
    try {
        listState.layoutInfo.let { layoutInfo ->
            val viewportWidth = layoutInfo.viewportSize.width
            
            // Размеры элемента и отступа на основе AdaptedSizes
            val minItemPart = if (deviceInfo.isLandscape) sizes.dp(65) else sizes.dp(80)
            // In portrait, 80dp × 2.5 gives a 200dp item, plus 30dp of spacing from the next line,
            // so fullWidth is 230dp. In landscape it is 162.5dp + 30dp = 192.5dp.
            val itemWidth = minItemPart * 2.5f
            val spacing = sizes.dp(12) * 2.5f
            val fullWidth = itemWidth + spacing
            
            // (viewportWidth / 2) - (fullWidth / 2)
            // Это смещение гарантирует, что центр предмета совпадет с центром экрана.
            val centerOffset = (viewportWidth / 2) - (fullWidth.value * Resources.getSystem().displayMetrics.density / 2).toInt()

            // With a 1080 px wide viewport, fullWidth 230dp and density 2.75, centerOffset is
            // 540 - 316 = 224, and the item is scrolled to with offset -224.
            val scrollOffset = -centerOffset
            listState.animateScrollToItem(index, scrollOffset)
        }
    } catch (e: CancellationException) {
        // Rethrows cancellation so a cancelled scroll still cancels the calling coroutine instead
        // of being swallowed with the other errors.
        throw e
    } catch (e: Exception) {
        // Ошибки прокрутки игнорируются
    }
}

@Composable
fun FavoriteIcon(isFavorite: Boolean, sizes: AdaptedSizes) {
    // A filled star marks a favourite and an outlined star marks a non-favourite, with a gold tint
    // only for favourites.
    val icon = if (isFavorite) Icons.Filled.Star else Icons.Outlined.OutlinedStar
    val description = if (isFavorite) "Удалить из избранного" else stringResource(R.string.subgenres_add_favorite)
    val tint = if (isFavorite) Color(0xFFFFD700) else AppColors.onSurfaceVariant

    Icon(
        imageVector = icon,
        contentDescription = description,
        modifier = Modifier.size(sizes.dp(18)),
        tint = tint
    )
}

@Composable
fun ResetIcon(compact: Boolean, sizes: AdaptedSizes) {
    // The compact layout uses a fixed description, while the full layout takes it from resources.
    val description = if (compact) "Сбросить" else stringResource(R.string.reset)
    
    Icon(
        imageVector = Icons.Filled.Refresh,
        contentDescription = description,
        modifier = Modifier.size(sizes.dp(18)),
        tint = AppColors.error.copy(alpha = 0.7f)
    )
}

fun LazyListScope.buildGenreRow(
    stations: GenreStations,
    isFavorite: Boolean,
    onLoadMore: ((String, Int) -> Unit)?,
    compact: Boolean,
    sizes: AdaptedSizes,
    onStationClick: (RadioStation) -> Unit,
    isPlaying: Boolean,
    currentStation: RadioStation?,
    deviceInfo: DeviceInfo
) {
    if (stations.stations.isEmpty()) {
        // The key includes currentPage, so a page change gives the placeholder a new identity and
        // its state is not reused.
        item(key = "empty_${stations.genre}_${stations.currentPage}") {
            EmptyGenreCard(
                stations.genre,
                isFavorite,
                stations.isLoading,
                stations.hasMore,
                remember(stations, onLoadMore) {
                    {
                        // With a null onLoadMore the placeholder still shows, but tapping it does
                        // nothing.
                        if (onLoadMore != null) {
                            onLoadMore(stations.genre, stations.currentPage)
                        }
                    }
                },
                compact,
                sizes
            )
        }
    } else {
        // Keys come from stationuuid, and Compose requires lazy keys to be unique across the whole
        // list. Each card is numbered from 1 and is highlighted when its uuid matches the current
        // station.
        itemsIndexed(
            stations.stations,
            key = { _, station -> station.stationuuid }
        ) { index, station ->
            GenreStationCardOptimized(
                station = station,
                label = stations.genre,
                onClick = { onStationClick(station) },
                highlighted = currentStation?.stationuuid == station.stationuuid,
                showFlag = isPlaying,
                number = index + 1,
                plainLabel = compact,
                sizes = sizes,
                deviceInfo = deviceInfo
            )
        }

        // The load-more item is emitted only while hasMore is true, so the row ends with no button
        // once the last page has loaded.
        if (stations.hasMore) {
            item(key = "load_more_${stations.genre}_${stations.currentPage}") {
                LoadMoreButton(
                    stations.genre,
                    stations.isLoading,
                    stations.hasMore,
                    remember(stations, onLoadMore) {
                        {
                            // The state is checked again at click time, so a tap while a page is
                            // loading does not send a second request for the same page.
                            if (stations.hasMore && !stations.isLoading && onLoadMore != null) {
                                onLoadMore(stations.genre, stations.currentPage)
                            }
                        }
                    },
                    compact,
                    sizes
                )
            }
        }
    }
}
