/*
 * Renders a station card for one lazy-list index, with a remembered play action.
 */
package com.raltaro.radio

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.raltaro.radio.data.RadioStation

class IndexedItemContent(
    private val items: List<Any?>,
    private val radioPlayerManager: RadioPlayerManager,
    private val sizes: AdaptedSizes
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Items must all be RadioStation, or this cast throws.
        val station = items[index] as RadioStation
        // Rebuilt only when the station or manager changes.
        val onPlay = remember(station, radioPlayerManager) {
            PlayStationAction(station, radioPlayerManager)
        }
        StationCard(station, onPlay, index, sizes)
    }
}
