package com.raltaro.radio

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the stored stations view mode flag, `true` if no preference set yet
 */
class CountryStationsViewModeFlow (private val flow: Flow<Preferences>, private val manager: StorageManager)  :  Flow<Boolean>  {
override suspend fun collect(collector: FlowCollector<Boolean>) {
    // Every preferences change upstream re-emits the flag, even when the view mode is unchanged.
    flow.collect(
        CountryStationsViewModeCollector(
            collector,
            manager
        )
    )
}
}
