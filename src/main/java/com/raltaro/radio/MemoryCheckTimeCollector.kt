/*
 * Reads the memory check time out of each Preferences snapshot and passes it downstream as a Long.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class MemoryCheckTimeCollector<T>(
  private val collector: FlowCollector<Long>,
  private val storageManager: StorageManager
) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    (value as Preferences).apply {
      // A missing key sends 0L, so every snapshot still produces exactly one value.
      collector.emit(get(storageManager.MEMORY_CHECK_TIME_KEY) ?: 0L)
    }
  }
}
