/*
 * Turns the Preferences flow into a Flow<Long> of memory check times, one per snapshot, using
 * MemoryCheckTimeCollector.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MemoryCheckTimeFlow(
  private val transformedFlow: Flow<Preferences>,
  private val storageManager: StorageManager
) : Flow<Long> {
  override suspend fun collect(collector: FlowCollector<Long>) {
    // Every collect call subscribes to the source again; nothing is cached or deduplicated here.
    transformedFlow.collect(
      MemoryCheckTimeCollector(collector, storageManager)
    )
  }
}
