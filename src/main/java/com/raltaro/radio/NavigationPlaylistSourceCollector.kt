/*
 * Reads the navigation source string out of each Preferences snapshot and passes it downstream.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class NavigationPlaylistSourceCollector<T>(
  private val collector: FlowCollector<String>,
  private val storageManager: StorageManager
) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    (value as Preferences).apply {
      // A missing key sends an empty string, so callers must treat "" as no source set.
      collector.emit(get(storageManager.NAVIGATION_SOURCE_KEY) ?: "")
    }
  }
}
