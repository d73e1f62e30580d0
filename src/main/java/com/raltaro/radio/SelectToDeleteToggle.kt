package com.raltaro.radio

import androidx.compose.runtime.MutableState
import com.raltaro.radio.data.RadioStation

/**
 * Adds the station to or removes it from the delete selection when its checkbox is toggled.
 */
class SelectToDeleteToggle(
    private val station: RadioStation,
    private val selectedToDelete: MutableState<Set<String>>
) : (Boolean) -> Unit {
    override fun invoke(isChecked: Boolean) {
        // The set is replaced rather than mutated, so the state sees the change; duplicate adds
        // are no-ops.
        selectedToDelete.value = if (isChecked) {
            selectedToDelete.value + station.stationuuid
        } else {
            selectedToDelete.value - station.stationuuid
        }
    }
}
