/*
 * Wraps the blacklisted-track callback so that the station's history is reloaded and passed to
 * updateHistory. The callback runs first, so the history fetch happens only after it returns.
 */
package com.raltaro.radio

import androidx.compose.runtime.MutableState

class TrackBlacklistedHandler(
    private val onTrackBlacklisted: (String) -> Unit,
    private val playlistManager: PlaylistManager,
    private val stationId: String,
    private val historyList: MutableState<List<TrackHistory>>,
    private val needScrollToStart: MutableState<Boolean>
) : (String) -> Unit {
    override fun invoke(trackName: String) {
        onTrackBlacklisted(trackName)
        val freshHistory = playlistManager.getStationHistory(stationId)
        updateHistory(historyList, needScrollToStart, freshHistory)
    }
}
