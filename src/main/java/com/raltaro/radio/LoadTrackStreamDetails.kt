/*
 * Fetches details for the track's stream URL, publishes them to state, and then clears the loading
 * flag.
 */
package com.raltaro.radio

import androidx.compose.runtime.MutableState

suspend fun loadTrackStreamDetails(
    parser: StreamInfoParser,
    track: TrackHistory,
    streamDetails: MutableState<StreamDetails?>,
    isLoading: MutableState<Boolean>
) {
    val details = parser.getStreamDetails(track.streamUrl)
    streamDetails.value = details
    isLoading.value = false
}
