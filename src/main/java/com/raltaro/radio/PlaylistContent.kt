/*
 * Draws one row of the track-history list for a LazyColumn. invoke takes the track at the given
 * index and asks radioPlayerManager whether it is blacklisted and whether it is the track now
 * playing. It then builds three remembered click actions and passes everything to
 * PlaylistTrackItem. The two blacklist actions receive the MutableState holders given to the
 * constructor: the pending track, the no-favorites dialog flag, the track to unblacklist and its
 * dialog flag. A click therefore works by writing those shared states rather than by changing
 * items here.
 */
package com.raltaro.radio

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.raltaro.radio.data.RadioStation

// Content для item-блоков LazyColumn экрана плейлиста.
class PlaylistContent(
    private val items: List<TrackHistory>,
    private val radioPlayerManager: RadioPlayerManager,
    private val useRussianStrings: Boolean,
    private val favoriteStations: List<RadioStation>,
    private val recentStations: List<RadioStation>,
    private val context: Context,
    private val addedToBlacklistStr: String,
    private val sizes: AdaptedSizes,
    private val pendingTrackForBlacklist: MutableState<String?>,
    private val showNoFavoritesDialog: MutableState<Boolean>,
    private val trackToRemoveFromBlacklist: MutableState<TrackHistory?>,
    private val showRemoveFromBlacklistDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val track = items[index]
        // With no blacklist manager the elvis operator yields false, so every row then shows as
        // not blacklisted.
        val isBlacklisted = radioPlayerManager.blacklistManager?.isTrackBlacklisted(track.trackName) ?: false
        // Current means the track name equals the player's current track, so two history entries
        // with the same name both show as current.
        val isCurrent = track.trackName == radioPlayerManager.state.value.currentTrack
        val isRussian = useRussianStrings

        // Стабильные обработчики кликов - пересоздаются только если сам трек
        // или его зависимости поменялись, а не на каждую рекомпозицию item-а.
        val onFavoriteClick = remember(favoriteStations, track, recentStations, radioPlayerManager, context, useRussianStrings) {
            PlayTrackStationAction(favoriteStations, recentStations, radioPlayerManager, context, useRussianStrings, track)
        }
        val onBlacklistClick = remember(radioPlayerManager, context, addedToBlacklistStr, track) {
            AddTrackToBlacklistAction(track, radioPlayerManager, context, addedToBlacklistStr, pendingTrackForBlacklist, showNoFavoritesDialog)
        }
        val onRemoveFromBlacklistClick = remember(track) {
            RequestRemoveFromBlacklistAction(track, trackToRemoveFromBlacklist, showRemoveFromBlacklistDialog)
        }

        PlaylistTrackItem(
            history = track,
            isCurrent = isCurrent,
            isBlacklisted = isBlacklisted,
            useRussian = isRussian,
            onFavoriteClick = onFavoriteClick,
            onBlacklistClick = onBlacklistClick,
            onRemoveFromBlacklistClick = onRemoveFromBlacklistClick,
            sizes = sizes
        )
    }
}
