/*
 * Renders a scrolling column of radio station cards, optionally followed by a spinner row while
 * more stations load. StationsList builds the lazy list content, draws each station with
 * StationCard and passes the tapped station back through onStationClick. When showLoadingItem is
 * true, PaginationLoadingItem is added as the last row.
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
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.raltaro.radio.data.RadioStation

@Composable
private fun PaginationLoadingItem(sizes: AdaptedSizes, useRussianStrings: Boolean) {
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
            // With the flag set, the Russian text is fixed in code; otherwise the label comes from
            // the loading string resource.
            val label = if (useRussianStrings) "Загрузка радиостанций..." else stringResource(R.string.loading)
            Text(
                text = label,
                color = AppColors.onSurfaceVariant,
                fontSize = sizes.sp(11)
            )
        }
    }
}

/** Общий список станций. */
@Composable
fun StationsList(
    stations: List<RadioStation>,
    onStationClick: (RadioStation) -> Unit,
    showLoadingItem: Boolean,
    useRussianStrings: Boolean = false,
    sizes: AdaptedSizes
) {
    // Remembered, so the scroll position survives recompositions of StationsList.
    val listState = rememberLazyListState()

    // The content lambda is remembered with all five inputs as keys, so it is rebuilt only when
    // one of them changes.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(horizontal = sizes.dp(16), vertical = sizes.dp(16)),
        verticalArrangement = Arrangement.spacedBy(sizes.dp(12)),
        content = remember<LazyListScope.() -> Unit>(stations, onStationClick, showLoadingItem, sizes, useRussianStrings) {
            {
                // Each key joins the station uuid with its index, so duplicate uuids still get
                // distinct keys: two stations with uuid "a" at indices 0 and 3 become "a_0" and
                // "a_3". A station's key changes when its position shifts.
                items(
                    count = stations.size,
                    key = { index -> stationKey(index, stations[index]) }
                ) { index ->
                    val station = stations[index]
                    StationCard(
                        station = station,
                        onClick = { onStationClick(station) },
                        sizes = sizes
                    )
                }

                // The spinner row always comes after every station; with an empty list and the
                // flag set, it is the only row.
                if (showLoadingItem) {
                    item {
                        PaginationLoadingItem(sizes, useRussianStrings)
                    }
                }
            }
        }
    )
}

private fun stationKey(index: Int, station: RadioStation) = "${station.stationuuid}_$index"
