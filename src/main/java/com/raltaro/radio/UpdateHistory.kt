package com.raltaro.radio

import androidx.compose.runtime.MutableState

/**
 * Shows the freshly read station history and asks the list to scroll back to its newest track.
 */
fun updateHistory(
    historyList: MutableState<List<TrackHistory>>,
    needScrollToStart: MutableState<Boolean>,
    freshHistory: List<TrackHistory>
) {
    historyList.value = freshHistory
    needScrollToStart.value = true
}
