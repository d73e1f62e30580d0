/*
 * Maps each Preferences snapshot to the stored navigation title and forwards it, substituting an
 * empty string when the key is unset.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class NavigationTitleCollector(
    private val collector: FlowCollector<String>,
    private val manager: StorageManager,
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        val title = value[manager.NAVIGATION_TITLE_KEY] ?: ""
        collector.emit(title)
    }
}
