/*
 * Draws one numbered genre station card for a lazy list row, built from the station at the given
 * index and the display settings held in the constructor.
 */
package com.raltaro.radio

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.raltaro.radio.data.RadioStation

class GenreStationItemContent(
    private val items: List<RadioStation>,
    private val onStationClick: (RadioStation) -> Unit,
    private val genreStations: GenreStations,
    private val useRussianStrings: Boolean,
    private val showCountryFlags: Boolean,
    private val currentStation: RadioStation?,
    private val sizes: AdaptedSizes,
    private val deviceInfo: DeviceInfo,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        val station = items[index]

        // Kept across recompositions and rebuilt only when the station or the click handler
        // changes.
        val onClick = remember(station, onStationClick) { StationClickCallback(station, onStationClick) }

        // Numbering starts at one, so index 0 shows as 1.
        val itemNumber = index + 1

        val displayGenre = if (genreStations.genre != "All")
            genreStations.genre else "All"
        // A card is highlighted when its stationuuid equals the current station's; with no current
        // station, no station with a non-null id matches.
        GenreStationCardOptimized(
            station = station,
            onClick = onClick,
            number = itemNumber,
            label = displayGenre,
            plainLabel = useRussianStrings,
            showFlag = showCountryFlags,
            highlighted = station.stationuuid == currentStation?.stationuuid,
            sizes = sizes,
            deviceInfo = deviceInfo
        )
    }
}
