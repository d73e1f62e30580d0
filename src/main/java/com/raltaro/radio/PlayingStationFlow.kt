/*
 * Adapts a player-state flow into pairs of current station uuid and playing flag, one pair per
 * state.
 */
package com.raltaro.radio

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PlayingStationFlow(private val flow: Flow<RadioPlayerState>) : Flow<Pair<String?, Boolean>> {
    override suspend fun collect(collector: FlowCollector<Pair<String?, Boolean>>) {
        flow.collect { state: RadioPlayerState ->
            val stationUuid = state.currentStation?.stationuuid
            val isPlaying = state.isPlaying
            collector.emit(Pair(stationUuid, isPlaying))
        }
    }
}
