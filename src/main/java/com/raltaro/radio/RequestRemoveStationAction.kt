/*
 * Stores the station in one Compose state, then sets the remove-station dialog flag to true,
 * writing the station first.
 */
package com.raltaro.radio

import androidx.compose.runtime.MutableState

import com.raltaro.radio.data.RadioStation

internal class RequestRemoveStationAction(private val station: RadioStation, private val stationToRemove: MutableState<RadioStation?>, private val showRemoveDialog: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        stationToRemove.value = station
        showRemoveDialog.value = true
    }
}
