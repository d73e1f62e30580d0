/*
 * Draws one favorite station as an icon cell in a lazy list. The list builder calls invoke with an
 * item scope and an index. The class takes the station at that index, marks it current by matching
 * its UUID against the playing station, and hands FavoriteStationIconItem a remembered
 * PlayFavoriteStationAction as the click handler. The size, scale and language values are fixed at
 * construction and forwarded unchanged, and the scope argument is never read.
 */
package com.raltaro.radio

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import com.raltaro.radio.data.RadioStation

// Содержимое элемента ленивого списка иконок избранных станций.
class FavoriteIconContent(
    private val items: List<RadioStation>,
    private val currentStation: RadioStation?,
    private val radioPlayerManager: RadioPlayerManager,
    private val recentStations: List<RadioStation>,
    private val useRussianStrings: Boolean,
    private val iconSize: Dp,
    private val badgeSize: Dp,
    private val flagSize: Dp,
    private val borderWidth: Dp,
    private val scaleMultiplier: Float,
    private val sizes: AdaptedSizes
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie inside items or this throws, so the list given here must match the
        // item count used by the lazy list.
        val station = items[index]
        val isCurrent = currentStation?.stationuuid == station.stationuuid

        // Стабильный обработчик клика для каждой станции - пересоздаётся
        // только при смене самой станции или зависимостей, а не на каждую
        // рекомпозицию элемента.
        val onStationClick = remember(radioPlayerManager, recentStations, station) {
            PlayFavoriteStationAction(radioPlayerManager, recentStations, station)
        }

        FavoriteStationIconItem(
            station = station,
            isCurrent = isCurrent,
            onStationClick = onStationClick,
            useRussian = useRussianStrings,
            iconSize = iconSize,
            badgeSize = badgeSize,
            flagSize = flagSize,
            borderWidth = borderWidth,
            scaleMultiplier = scaleMultiplier,
            sizes = sizes
        )
    }
}
