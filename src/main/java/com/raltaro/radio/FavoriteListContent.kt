/*
 * Draws one favorite station as a vertical list row, the list-layout counterpart of the icon cell.
 * invoke reads the station at the given index and marks it current when its UUID equals the
 * playing station's UUID. It then passes a remembered PlayFavoriteStationAction to
 * FavoriteStationListVerticalItem together with the sizes fixed at construction. Rows built here
 * get no remove handler.
 */
package com.raltaro.radio

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import com.raltaro.radio.data.RadioStation

class FavoriteListContent(
    private val items: List<RadioStation>,
    private val currentStation: RadioStation?,
    private val radioPlayerManager: RadioPlayerManager,
    private val recentStations: List<RadioStation>,
    private val useRussianStrings: Boolean,
    private val iconSizeList: Dp,
    private val badgeSize: Dp,
    private val flagSize: Dp,
    private val sizes: AdaptedSizes,
    private val detailFontSize: TextUnit,
    private val borderWidth: Dp,
    private val scaleMultiplier: Float
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val station = items[index]
        // Matching is by UUID, not object equality, so a reloaded copy of the playing station with
        // the same UUID still shows as current.
        val isCurrent = currentStation?.stationuuid == station.stationuuid

        // Стабильный обработчик клика - один на станцию, не пересоздаётся
        // при каждой рекомпозиции элемента.
        val onStationListClick = remember(radioPlayerManager, recentStations, station) {
            PlayFavoriteStationAction(radioPlayerManager, recentStations, station)
        }

        // The station name font is hard-set to sizes.sp(20) here rather than passed in, unlike
        // detailFontSize, which comes from the constructor.
        FavoriteStationListVerticalItem(
            station = station,
            isCurrent = isCurrent,
            onStationClick = onStationListClick,
            onRemoveClick = null,
            useRussian = useRussianStrings,
            iconSizeList = iconSizeList,
            badgeSize = badgeSize,
            flagSize = flagSize,
            stationNameFontSize = sizes.sp(20),
            detailFontSize = detailFontSize,
            borderWidth = borderWidth,
            scaleMultiplier = scaleMultiplier,
            sizes = sizes
        )
    }
}
