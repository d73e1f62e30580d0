/*
 * Renders one genre's stations as a vertically scrolling list with one card per station. The card
 * whose id equals currentStationId is marked current, and only that card receives the playing and
 * connecting flags. Favorite state comes from whether the station id is in favoriteIds, and taps
 * are forwarded with the tapped station through the two callbacks. When isLoadingMore is true, a
 * spinner row follows the last station. Spacing and text sizes all go through the AdaptedSizes
 * helpers, and the caller supplies listState, which holds the scroll position.
 */
package com.raltaro.radio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign

@Composable
private fun StationsList(
    stations: List<Station>,
    genre: Genre,
    currentStationId: String?,
    isPlaying: Boolean,
    isConnecting: Boolean,
    isLoadingMore: Boolean,
    listState: LazyListState,
    sizes: AdaptedSizes,
    isRu: Boolean,
    favoriteIds: Set<String>,
    onStationClick: (Station) -> Unit,
    onFavoriteClick: (Station) -> Unit
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(horizontal = sizes.dp(8), vertical = sizes.dp(6)),
        verticalArrangement = Arrangement.spacedBy(sizes.dp(6))
    ) {
        itemsIndexed(stations) { index, station ->
            val isCurrent = station.id == currentStationId

            // isPlaying and isConnecting are combined with isCurrent, so if both global flags are
            // true and currentStationId is "b", only the card for "b" shows them and every other
            // card gets false.
            StationCard(
                station = station,
                isCurrent = isCurrent,
                isPlaying = isCurrent && isPlaying,
                isConnecting = isCurrent && isConnecting,
                isFavorite = station.id in favoriteIds,
                genreAccent = genre.accentColor,
                onClick = { onStationClick(station) },
                onFavoriteClick = { onFavoriteClick(station) },
                sizes = sizes
            )
        }

        // The spinner is a separate trailing item, so it sits below the last station and only
        // comes into view when the list is scrolled to its end.
        if (isLoadingMore) {
            item {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(sizes.dp(16)),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(sizes.dp(8))
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(sizes.dp(32)),
                            color = AppColors.primary,
                            strokeWidth = sizes.dp(2)
                        )
                        // When isRu is true, a fixed Russian literal is shown; otherwise the
                        // localized loading string resource is used.
                        Text(
                            text = if (isRu) "Загрузка радиостанций..." else stringResource(R.string.loading),
                            color = AppColors.onSurfaceVariant,
                            fontSize = sizes.sp(11)
                        )
                    }
                }
            }
        }
    }
}
