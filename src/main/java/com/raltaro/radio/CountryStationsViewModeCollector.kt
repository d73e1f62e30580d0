package com.raltaro.radio

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the stored stations view mode flag, `true` if no preference set yet
 */
class CountryStationsViewModeCollector (private val downstream: FlowCollector<Boolean>, private val manager: StorageManager)  : FlowCollector<Preferences> {
override suspend fun emit(value: Preferences) {
    // Only an absent key yields true; a stored false passes through unchanged.
    downstream.emit(value[manager.COUNTRY_STATIONS_VIEW_MODE_KEY] ?: true)
}
}
