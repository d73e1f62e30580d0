package com.raltaro.radio

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.raltaro.radio.data.RadioStation
import kotlinx.coroutines.delay

// Paginated station list: shows the stations, a trailing loading item while
// loading, and watches the scroll position to request the next page.
@Composable
fun StationsListWithPagination(
    stations: List<RadioStation>,
    onStationClick: (RadioStation) -> Unit,
    isLoading: Boolean,
    isLoadingMore: Boolean = false,
    onLoadMore: () -> Unit = {},
    hasMore: Boolean = true,
    sizes: AdaptedSizes
) {
    val listState = rememberLazyListState()
    // Starts at the current size so the first run of the reset effect changes nothing.
    var lastStationCount by remember { mutableStateOf(stations.size) }
    var isLoadMoreTriggered by remember { mutableStateOf(false) }

    // Reset trigger flag when station count changes (new data loaded)
    LaunchedEffect(stations.size) {
        if (stations.size != lastStationCount) {
            lastStationCount = stations.size
            isLoadMoreTriggered = false
        }
    }

    // Check for scroll to bottom and trigger load more
    LaunchedEffect(listState, stations.size, isLoading, hasMore) {
        // Runs again whenever the station count, isLoading or hasMore changes, which cancels the
        // previous loop; the pause lets the list lay out the new items before they are measured.
        delay(300)
        
        while (true) {
            val layoutInfo = listState.layoutInfo
            val lastVisibleItem = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            // Counts stations only, not the trailing loading item. With 20 stations the threshold
            // is 17, so any visible index of 17 or more qualifies; with 2 stations it is -1, which
            // the empty-layout fallback already meets.
            val totalItems = stations.size
            
            // Trigger only within the last three items and when more items are available
            val shouldLoadMore = !isLoadMoreTriggered && 
                               lastVisibleItem >= totalItems - 3 && 
                               !isLoading && 
                               totalItems > 0 &&
                               hasMore
            
            if (shouldLoadMore) {
                // Blocks repeat calls while polling continues; if the count changes first, this
                // loop is cancelled before reaching the reset, and the count-change effect clears
                // the flag instead.
                isLoadMoreTriggered = true
                onLoadMore()
                // Reset trigger after a delay
                delay(1000)
                isLoadMoreTriggered = false
            }
            
            delay(300)
        }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(horizontal = sizes.dp(16), vertical = sizes.dp(16)),
        verticalArrangement = Arrangement.spacedBy(sizes.dp(12))
    ) {
        itemsIndexed(
            items = stations,
            key = { index, station -> station.stationuuid + "_" + index } // Ensure unique keys
        ) { index, station ->
            StationCard(
                station = station,
                onClick = { onStationClick(station) },
                sizes = sizes
            )
        }
        
        // Loading indicator at the end of the list
        if (isLoading) {
            item {
                Box(
                    modifier = Modifier.fillMaxWidth().padding(sizes.dp(16)),
                    contentAlignment = Alignment.Center
                ) {
                    // isLoadingMore only picks the indicator size; the item itself appears only
                    // while isLoading.
                    if (isLoadingMore) {
                        // Loading more indicator - smaller circular progress
                        CircularProgressIndicator(
                            modifier = Modifier.size(sizes.dp(24)),
                            color = Color.White,
                            strokeWidth = sizes.dp(2)
                        )
                    } else {
                        // Initial loading indicator - larger circular progress
                        CircularProgressIndicator(color = Color.White)
                    }
                }
            }
        }
    }
}
