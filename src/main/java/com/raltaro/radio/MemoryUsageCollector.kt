/*
 * Reads the stored memory usage out of each Preferences snapshot and passes it downstream as a
 * Float.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class MemoryUsageCollector<T>(
  private val collector: FlowCollector<Float>,
  private val storageManager: StorageManager
) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    (value as Preferences).apply {
      // A missing key sends 0f; a value that is not Preferences fails the cast with
      // ClassCastException.
      collector.emit(get(storageManager.MEMORY_USAGE_KEY) ?: 0f)
    }
  }
}
