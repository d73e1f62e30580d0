/*
 * Draws a numbered station card for a lazy list row, looking up the station by index and binding a
 * click callback to it.
 */
package com.raltaro.radio

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.raltaro.radio.data.RadioStation

class StationListItemContent(
    private val items: List<RadioStation>,
    private val onStationClick: (RadioStation) -> Unit,
    private val sizes: AdaptedSizes
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        val station = items[index]

        // The same callback instance is reused until the handler or the station changes.
        val onClick = remember(onStationClick, station) {
            StationListClickCallback(
                onStationClick,
                station,
            )
        }

        // Shown numbers start at one, so index 4 becomes 5.
        val itemNumber = index + 1
        StationCard(
            station = station,
            onClick = onClick,
            index = itemNumber,
            sizes = sizes
        )
    }
}
