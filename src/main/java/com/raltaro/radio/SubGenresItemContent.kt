/*
 * Renders one genre section of a lazy list, picked by index from items. The class holds the
 * section data, sizes, strings and callbacks, and invoke builds the whole section each time it
 * composes. Top to bottom, the section shows a header row with the genre title, a favorite toggle
 * and the station count. Below that come the numbered station cards, then a load-more button while
 * the genre has more stations. A divider closes the section. User actions go back to the caller
 * only through the injected callbacks.
 */
package com.raltaro.radio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.raltaro.radio.data.RadioStation

/**
 * Composable для отображения содержимого одной жанровой секции
 */
internal class SubGenresItemContent(
    private val items: List<GenreStations>,
    private val sizes: AdaptedSizes,
    private val onLoadMore: (GenreStations, Boolean) -> Unit,
    private val useRussianStrings: Boolean,
    private val stationsCountStr: String,
    private val isFavorite: (String) -> Boolean,
    private val onToggleFavorite: (GenreStations) -> Unit,
    private val removeFavoriteStr: String,
    private val addFavoriteStr: String,
    private val onStationClick: (RadioStation) -> Unit
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or the list access throws.
        val gs = items[index]
        // Заголовок жанра
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(sizes.dp(8)),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Only the first character is uppercased, so "rock" becomes "Rock"; an empty genre
                // name stays empty.
                val displayTitle = gs.genre.replaceFirstChar { it.uppercase() }
                Text(
                    displayTitle,
                    color = AppColors.primary,
                    fontSize = sizes.sp(16),
                    fontWeight = FontWeight.Bold
                )

                // Favorite state is read by the genre name through the supplied predicate on each
                // composition, not stored here.
                val isFav = isFavorite(gs.genre)
                // The click lambda is remembered per callback and section, so IconButton gets the
                // same instance across recompositions until either key changes.
                val onToggleClick = remember(onToggleFavorite, gs) { { onToggleFavorite(gs) } }
                IconButton(
                    onClick = onToggleClick,
                    modifier = Modifier.size(sizes.dp(28))
                ) {
                    FavoriteIcon(
                        isFavorite = isFav,
                        sizes = sizes
                    )
                }
            }
            // The count is the number of stations loaded so far, e.g. 20 gives "20 станций" in
            // Russian mode, or 20 followed by stationsCountStr otherwise.
            Text(
                "${gs.stations.size} ${if (useRussianStrings) "станций" else stationsCountStr}",
                color = AppColors.onSurfaceVariant,
                fontSize = sizes.sp(12)
            )
        }
        Spacer(Modifier.height(sizes.dp(4)))

        // Список станций, нумерация с 1
        gs.stations.forEachIndexed { i, s ->
            val onStationClickLoop = remember(onStationClick, s) { { onStationClick(s) } }
            // Cards are numbered from 1, so the first station shows index 1.
            StationCard(
                station = s,
                onClick = onStationClickLoop,
                index = i + 1,
                sizes = sizes
            )
        }

        // The button appears only while hasMore is set, and it stays visible during loading so it
        // can show isLoading.
        if (gs.hasMore) {
            LoadMoreButton(
                genre = gs.genre,
                isLoading = gs.isLoading,
                canLoadMore = gs.hasMore,
                onLoadMore = remember(onLoadMore, gs) { { onLoadMore(gs, gs.hasMore) } },
                useFallbackText = useRussianStrings,
                sizes = sizes
            )
        }
        HorizontalDivider(
            modifier = Modifier.padding(vertical = sizes.dp(8)),
            color = AppColors.surfaceVariant
        )
    }
}
