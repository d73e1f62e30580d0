/*
 * Renders the two footer rows of a paged radio station list. LoadMoreFooter reads the list's
 * scroll layout and the view model's loading flag on each recomposition. When the last visible
 * item is near the loaded count and nothing is loading, it asks the view model for the next page
 * of the current genre. While loading it shows a spinner; otherwise it shows a loaded-of-total
 * count that can also be tapped to load more. EndOfListFooter shows a closing note with the loaded
 * count, and both footers pick hardcoded Russian text or English strings.
 */
package com.raltaro.radio

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.raltaro.radio.data.RadioStation

// Footer item of the station list: shows either a loading indicator or a progress count with a
// reload control, and starts loading the next page when the list nears its end.
@Composable
fun LazyItemScope.LoadMoreFooter(
    listState: LazyListState,
    genre: State<String>,
    viewModel: MainViewModel,
    sizes: AdaptedSizes,
    stations: State<List<RadioStation>>,
    isLoadingMore: State<Boolean>,
    isRussian: Boolean,
    totalStationCount: Int,
    loadingStationsEn: String,
    clickToLoadEn: String
) {
    // Автоматическая подгрузка при приближении к концу списка (за 2 элемента до конца)
    val lastVisibleItemIndex = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
    // With 20 stations loaded, the load triggers once the last visible index reaches 18 or more.
    val threshold = 2
    // With nothing laid out the index is -1, so an empty station list (-1 >= -2) also triggers a
    // load.
    if (lastVisibleItemIndex >= stations.value.size - threshold) {
        if (!isLoadingMore.value) {
            // Keyed on the index, the effect runs once per new last-visible index rather than on
            // every recomposition, and it leaves composition as soon as loading starts.
            LaunchedEffect(lastVisibleItemIndex) {
                // The genre is read when the effect starts, so it uses the genre current at that
                // moment.
                viewModel.loadMoreStationsForGenre(genre.value)
            }
        }
    }
    // Сначала проверяем isLoadingMore
    if (isLoadingMore.value) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(sizes.dp(16)),
            contentAlignment = Alignment.Center
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(sizes.dp(8)),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(sizes.dp(32)),
                    color = AppColors.primary,
                    strokeWidth = sizes.dp(2)
                )
                // Russian text is inline, while English comes from string resources.
                Text(
                    text = if (isRussian) "Загрузка..." else stringResource(R.string.loading_stations),
                    color = AppColors.onSurfaceVariant,
                    fontSize = sizes.sp(11)
                )
            }
        }
    } else {
        // Иначе показываем счётчик станций и кнопку подгрузки
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(sizes.dp(16))
                .clickable { viewModel.loadMoreStationsForGenre(genre.value) },
            contentAlignment = Alignment.Center
        ) {
            // The clickable Box above makes the whole footer a tap target, and that handler exists
            // only in this not-loading branch.
            Column(
                verticalArrangement = Arrangement.spacedBy(sizes.dp(4)),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // A null content description leaves the icon unannounced, and the texts below
                // carry the meaning.
                Icon(
                    imageVector = Icons.Default.Refresh,
                    contentDescription = null,
                    modifier = Modifier.size(sizes.dp(24)),
                    tint = AppColors.primary
                )
                // The English format string receives two arguments in order, loaded count then
                // total, and is formatted with the default locale.
                Text(
                    text = if (isRussian) 
                        "Загружено ${stations.value.size} из $totalStationCount станций"
                    else 
                        String.format(loadingStationsEn, stations.value.size, totalStationCount),
                    color = AppColors.primary,
                    fontSize = sizes.sp(12)
                )
                // The hint line reuses the primary colour at 70% alpha so it reads as secondary to
                // the count.
                Text(
                    text = if (isRussian) "Нажмите для загрузки ещё" else clickToLoadEn,
                    color = AppColors.primary.copy(alpha = 0.7f),
                    fontSize = sizes.sp(10)
                )
            }
        }
    }
}

// Footer item once every page is loaded: the end-of-list note with the number of stations.
@Composable
fun EndOfListFooter(
    isRussian: Boolean,
    endOfListLabel: String,
    sizes: AdaptedSizes,
    stations: State<List<RadioStation>>
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(sizes.dp(16)),
        contentAlignment = Alignment.Center
    ) {
        // The count shown is the size of the loaded list.
        Text(
            text = if (isRussian) "Все станции загружены (${stations.value.size})" else "$endOfListLabel (${stations.value.size})",
            color = AppColors.onSurfaceVariant,
            fontSize = sizes.sp(12)
        )
    }
}
