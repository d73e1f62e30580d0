/*
 * Renders one recent-station row. It looks up the station by index, marks it selected when its
 * stationuuid matches the current station, and hands it to ListStationItem with a remembered click
 * action.
 */
package com.raltaro.radio

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.raltaro.radio.data.RadioStation

class RecentStationItemContent(
    private val items: List<RadioStation>,
    private val currentStation: RadioStation?,
    private val showIndex: Boolean,
    private val stations: List<RadioStation>,
    private val onStationClick: (RadioStation) -> Unit,
    private val useRussianStrings: Boolean,
    private val sizes: AdaptedSizes
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val station = items[index]
        val selected = currentStation?.stationuuid == station.stationuuid
        // The number shown is the station's 1-based position in stations, not in items. indexOf
        // gives -1 when the station is absent, so the number becomes 0; when numbering is off, the
        // value is -1.
        val indexNumber = if (showIndex) stations.indexOf(station) + 1 else -1
        val onClick = remember(onStationClick, station) {
            RecentStation1ClickAction(onStationClick, station)
        }
        
        ListStationItem(
            station = station,
            onClick = onClick,
            isSelected = selected,
            useRussianStrings = useRussianStrings,
            index = indexNumber,
            sizes = sizes
        )
    }
}
