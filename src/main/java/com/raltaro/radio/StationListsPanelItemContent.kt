/*
 * Builds one row of a station list inside a lazy list. It looks up the station at the given index,
 * compares it with the current station to flag playback, and passes that station, two remembered
 * click actions and the sizing values to FavoriteStationListVerticalItem. The removal action is
 * given the shared stationToRemove and showRemoveDialog states.
 */
package com.raltaro.radio

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import com.raltaro.radio.data.RadioStation

// Renders one favorite station row of the lazy list for the given index.
class StationListsPanelItemContent(
    private val items: List<RadioStation>,
    private val currentStation: RadioStation?,
    private val radioPlayerManager: RadioPlayerManager,
    private val favoriteStations: List<RadioStation>,
    private val useRussianStrings: Boolean,
    private val iconSizeList: Dp,
    private val badgeSize: Dp,
    private val flagSize: Dp,
    private val sizes: AdaptedSizes,
    private val detailFontSize: TextUnit,
    private val borderWidth: Dp,
    private val scaleMultiplier: Float,
    private val stationToRemove: MutableState<RadioStation?>,
    private val showRemoveDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie inside items, or this throws IndexOutOfBoundsException.
        val station = items[index]
        // Stations match by stationuuid. When currentStation is null, no row is marked as playing.
        val isPlaying = currentStation?.stationuuid == station.stationuuid
        // The action is rebuilt when the manager, the favorites list or the station changes, so it
        // never keeps a stale list.
        val togglePlayback = remember(radioPlayerManager, favoriteStations, station) {
            PlayFavoriteStationAction(radioPlayerManager, favoriteStations, station)
        }
        // The key is only the station, so the two state holders captured on first composition stay
        // in use for that station.
        val removeAction = remember(station) {
            RequestRemoveStationAction(station, stationToRemove, showRemoveDialog)
        }
        // The arguments are positional, so their order must match the callee. The title size is
        // fixed at sizes.sp(20).
        FavoriteStationListVerticalItem(
            station,
            isPlaying,
            togglePlayback,
            removeAction,
            useRussianStrings,
            iconSizeList,
            badgeSize,
            flagSize,
            sizes.sp(20),
            detailFontSize,
            borderWidth,
            scaleMultiplier,
            sizes
        )
    }
}
