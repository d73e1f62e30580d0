/*
 * Turns the Preferences flow into a Flow<String> of navigation sources, one per snapshot, using
 * NavigationPlaylistSourceCollector.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class NavigationPlaylistSourceFlow(
  private val transformedFlow: Flow<Preferences>,
  private val storageManager: StorageManager
) : Flow<String> {
  override suspend fun collect(collector: FlowCollector<String>) {
    // Every collect call subscribes to the source again, so unchanged values are passed on for
    // each snapshot.
    transformedFlow.collect(
      NavigationPlaylistSourceCollector(collector, storageManager)
    )
  }
}
