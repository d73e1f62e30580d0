/*
 * Renders one track row of the history list from its index. The item is cast to TrackHistory, so
 * any other element type throws. It works out whether the track is blacklisted and whether it is
 * the player's current track. It then keeps three click callbacks, for favoriting, blacklisting
 * and showing the remove-from-blacklist dialog; the last two receive the MutableState holders for
 * the pending blacklist track and the dialogs. Everything goes to PlaylistTrackVerticalItem inside
 * one replace group.
 */
package com.raltaro.radio

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

internal class HistoryItemContent(
    private val items: List<Any>,
    private val radioPlayerManager: RadioPlayerManager,
    private val useRussianStrings: Boolean,
    private val favoriteStations: List<String>,
    private val recentStations: List<RecentStation>,
    private val context: Context,
    private val addedToBlacklistStr: String,
    private val sizes: AdaptedSizes,
    private val pendingTrackForBlacklist: MutableState<TrackHistory?>,
    private val showNoFavoritesDialog: MutableState<Boolean>,
    private val trackToRemoveFromBlacklist: MutableState<TrackHistory?>,
    private val showRemoveFromBlacklistDialog: MutableState<Boolean>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override operator fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        var dirty = changed
        // A changed scope adds 4, otherwise 2, and a changed index adds 32, otherwise 16, when the
        // caller left those bits unset.
        if ((changed and 6) == 0) {
            dirty = dirty or (if (composer.changed(scope)) 4 else 2)
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Пропуск перекомпоновки, если область и индекс не изменились
        if ((dirty and 0x93) == 146 && composer.skipping) {
            // Leaving here, before the replace group opens, keeps the start and end calls paired.
            composer.skipToGroupEnd()
            return
        }
        // Элемент трека в плейлисте с кнопками
        val trackHistory = this.items.get(index) as TrackHistory
        composer.startReplaceGroup(-56432511)
        val blacklistManager = this.radioPlayerManager.getBlacklistManager()
        // Without a blacklist manager the track counts as not blacklisted, and the match uses the
        // track name only.
        val isBlacklisted = if (blacklistManager != null) blacklistManager.isTrackBlacklisted(trackHistory.getTrackName()) else false
        // Reads the player's current track at this composition, comparing by name. The state value
        // is cast to RadioPlayerState, so a value of another type throws.
        val isCurrentTrack = trackHistory.getTrackName() == (this.radioPlayerManager.getState().getValue() as RadioPlayerState).getCurrentTrack()

        // Each rememberedValue call reads the next slot in turn. These three blocks must therefore
        // keep this order and run on every pass; moving one or making it conditional would hand a
        // callback another block's stored value.
        val favoriteInvalid = composer.changedInstance(this.favoriteStations) or composer.changed(trackHistory) or
            composer.changedInstance(this.recentStations) or composer.changedInstance(this.radioPlayerManager) or
            composer.changedInstance(this.context) or composer.changed(this.useRussianStrings)
        var favoriteValue = composer.rememberedValue()
        // A new favorite callback is built when any key differs or the slot is still empty on
        // first composition.
        if (favoriteInvalid || favoriteValue === Composer.Empty) {
            favoriteValue = PlaylistTrackAction.HistoryFavoriteAction(this.favoriteStations, this.recentStations, this.radioPlayerManager, this.context, this.useRussianStrings, trackHistory)
            composer.updateRememberedValue(favoriteValue)
        }
        val onFavoriteClick = favoriteValue as () -> Unit

        // The two MutableState holders are not keys, so only a change in the manager, context,
        // message text or track rebuilds this callback.
        val blacklistInvalid = composer.changedInstance(this.radioPlayerManager) or composer.changedInstance(this.context) or
            composer.changed(this.addedToBlacklistStr) or composer.changed(trackHistory)
        var blacklistValue = composer.rememberedValue()
        if (blacklistInvalid || blacklistValue === Composer.Empty) {
            blacklistValue = PlaylistTrackAction.BlacklistTrackAction(trackHistory, this.radioPlayerManager, this.context, this.addedToBlacklistStr, this.pendingTrackForBlacklist, this.showNoFavoritesDialog)
            composer.updateRememberedValue(blacklistValue)
        }
        val onBlacklistClick = blacklistValue as () -> Unit

        // Only the track is a key, so the state holders captured at the first build stay in the
        // stored callback until the track changes.
        val removeInvalid = composer.changed(trackHistory)
        var removeValue = composer.rememberedValue()
        if (removeInvalid || removeValue === Composer.Empty) {
            removeValue = PlaylistTrackAction.ShowRemoveBlacklistAction(trackHistory, this.trackToRemoveFromBlacklist, this.showRemoveFromBlacklistDialog)
            composer.updateRememberedValue(removeValue)
        }
        val onRemoveFromBlacklistClick = removeValue as () -> Unit

        StationListsPanelKt.PlaylistTrackVerticalItem(trackHistory, isCurrentTrack, isBlacklisted, this.useRussianStrings, onFavoriteClick, onBlacklistClick, onRemoveFromBlacklistClick, this.sizes, composer, 0, 0)
        composer.endReplaceGroup()
    }
}
