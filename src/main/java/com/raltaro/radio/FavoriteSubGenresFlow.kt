/*
 * Projects each upstream Preferences snapshot onto the string stored under
 * manager.FAVORITE_SUB_GENRES_KEY, emitted as a Flow<String>.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.map

class FavoriteSubGenresFlow(
    private val upstream: Flow<Preferences>,
    private val manager: StorageManager,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // When the key is unset, the collector receives an empty string instead of null.
        upstream
            .map { preferences -> preferences[manager.FAVORITE_SUB_GENRES_KEY] ?: "" }
            .collect(collector)
    }
}
