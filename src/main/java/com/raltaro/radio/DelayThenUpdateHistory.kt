/*
 * Waits 300 ms, then fetches the station's history and hands it to updateHistory together with the
 * list state and scroll-flag state.
 */
package com.raltaro.radio

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

suspend fun delayThenUpdateHistory(
    playlistManager: PlaylistManager,
    stationId: String,
    historyList: MutableState<List<TrackHistory>>,
    needScrollToStart: MutableState<Boolean>
) {
    delay(300)
    val freshHistory = playlistManager.getStationHistory(stationId)
    updateHistory(historyList, needScrollToStart, freshHistory)
}
