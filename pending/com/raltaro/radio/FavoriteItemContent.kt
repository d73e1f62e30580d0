/*
 * Renders one favorite station in a lazy list from its index. It takes the station from items and
 * flags it as current when its uuid matches currentStation. It keeps one click callback per item
 * across recompositions and passes everything, with the fixed sizes, to
 * FavoriteStationIconItem_0HM1vto. The constructor captures all inputs once, and invoke is called
 * per item with a scope, an index and the changed flags.
 */
package com.raltaro.radio

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import com.raltaro.radio.data.RadioStation

internal class FavoriteItemContent(
    private val items: List<RadioStation>,
    private val currentStation: RadioStation?,
    private val radioPlayerManager: RadioPlayerManager,
    private val favoriteStations: List<String>,
    private val useRussianStrings: Boolean,
    private val iconSize: Float,
    private val badgeSize: Float,
    private val flagSize: Float,
    private val borderWidth: Float,
    private val scaleMultiplier: Float,
    private val sizes: AdaptedSizes
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override operator fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        // Bits the caller left unset are filled in: a changed scope adds 4, otherwise 2, and a
        // changed index adds 32, otherwise 16.
        var dirty = changed
        if ((changed and 6) == 0) {
            dirty = dirty or (if (composer.changed(scope)) 4 else 2)
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Пропуск перекомпоновки, если область и индекс не изменились
        if ((dirty and 0x93) == 146 && composer.skipping) {
            // The skip returns before startReplaceGroup, so the start and end calls below stay
            // paired.
            composer.skipToGroupEnd()
            return
        }
        val station = items.get(index) as RadioStation
        composer.startReplaceGroup(975908044)
        // With no current station the left side is null, so no station with a non-null uuid is
        // marked current.
        val isCurrent = currentStation?.getStationuuid() == station.getStationuuid()
        // changedInstance compares by identity and changed by equality. Any hit, or an empty slot
        // on first composition, builds a new callback; otherwise the stored one is reused and the
        // item gets the same lambda.
        val clickInvalid = composer.changedInstance(this.radioPlayerManager) or
            composer.changedInstance(this.favoriteStations) or composer.changed(station)
        var clickValue = composer.rememberedValue()
        if (clickInvalid || clickValue === Composer.Empty) {
            clickValue = FavoriteStationAction(this.radioPlayerManager, this.favoriteStations, station)
            composer.updateRememberedValue(clickValue)
        }
        val onClick = clickValue as () -> Unit
        StationListsPanelKt.FavoriteStationIconItem_0HM1vto(station, isCurrent, onClick, this.useRussianStrings, this.iconSize, this.badgeSize, this.flagSize, this.borderWidth, this.scaleMultiplier, this.sizes, composer, 0)
        composer.endReplaceGroup()
    }
}
