/*
 * Maps each Preferences snapshot from the source flow to a genre string by collecting it through
 * SelectedGenreFlowCollector, and nothing is read until collect is called.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SelectedGenreFlow(private val flow: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(SelectedGenreFlowCollector(collector))
    }
}
