/*
 * Renders one lazy-list row: the item at the index becomes a StationCard whose click callback is
 * remembered per callback and station.
 */
package com.raltaro.radio

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.raltaro.radio.data.RadioStation

@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
internal class StationsListItemsIndexedItem(
    private val items: List<Any?>,
    private val onStationClick: (RadioStation) -> Unit,
    private val sizes: AdaptedSizes,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Every item must be a RadioStation, and row index 0 is shown as number 1.
        val station = items[index] as RadioStation
        StationCard(
            station,
            onClick = remember(onStationClick, station) { { onStationClick(station) } },
            index = index + 1,
            sizes = sizes,
        )
    }
}
