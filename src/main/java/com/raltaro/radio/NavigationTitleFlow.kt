/*
 * Presents a Preferences flow as a Flow<String>; collecting it collects upstream through a
 * NavigationTitleCollector, emitting one title per snapshot.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NavigationTitleFlow(
    private val upstream: Flow<Preferences>,
    private val manager: StorageManager,
) : Flow<String> {

    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(NavigationTitleCollector(collector, manager))
    }
}
