package com.raltaro.radio

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer

/**
 * Draws one blacklisted track name with a button that takes it off the blacklist.
 */
internal class BlacklistItemContent(
    private val items: List<String>,
    private val useRussianStrings: Boolean,
    private val radioPlayerManager: RadioPlayerManager,
    private val context: Context,
    private val blacklistRemovedStr: String,
    private val sizes: AdaptedSizes
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override operator fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        var dirty = changed
        // Same slot rule: scope uses bits 6, index uses bits 0x30, and zero means the composer is
        // asked.
        if ((changed and 6) == 0) {
            dirty = dirty or (if (composer.changed(scope)) 4 else 2)
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Пропуск перекомпоновки, если область и индекс не изменились
        if ((dirty and 0x93) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        val trackName = items.get(index) as String
        composer.startReplaceGroup(952586231)
        // Non-short-circuit or keeps every changed check recording its value. The action is
        // rebuilt when any of these four inputs changes.
        val removeInvalid = composer.changedInstance(this.radioPlayerManager) or composer.changed(trackName) or
            composer.changedInstance(this.context) or composer.changed(this.blacklistRemovedStr)
        var removeValue = composer.rememberedValue()
        if (removeInvalid || removeValue === Composer.Empty) {
            removeValue = BlacklistTrackAction.UnblacklistTrackAction(this.radioPlayerManager, trackName, this.context, this.blacklistRemovedStr)
            composer.updateRememberedValue(removeValue)
        }
        val onRemoveClick = removeValue as () -> Unit
        StationListsPanelKt.BlacklistTrackItem(trackName, this.useRussianStrings, onRemoveClick, this.sizes, composer, 0, 0)
        composer.endReplaceGroup()
    }
}
