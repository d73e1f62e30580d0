/*
 * Turns the Preferences flow into a Flow<String> of navigation playlist JSON, one per snapshot,
 * using NavigationPlaylistJsonCollector.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class NavigationPlaylistJsonFlow(
  private val transformedFlow: Flow<Preferences>,
  private val storageManager: StorageManager
) : Flow<String> {
  override suspend fun collect(collector: FlowCollector<String>) {
    // Every collect call subscribes to the source again; the string is forwarded as is and never
    // parsed here.
    transformedFlow.collect(
      NavigationPlaylistJsonCollector(collector, storageManager)
    )
  }
}
