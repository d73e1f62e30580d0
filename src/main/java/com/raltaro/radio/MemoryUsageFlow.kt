/*
 * Turns the Preferences flow into a Flow<Float> of memory usage values, one per snapshot, using
 * MemoryUsageCollector.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MemoryUsageFlow(
  private val transformedFlow: Flow<Preferences>,
  private val storageManager: StorageManager
) : Flow<Float> {
  override suspend fun collect(collector: FlowCollector<Float>) {
    // Every collect call subscribes to the source again, so repeated equal values are all passed
    // on.
    transformedFlow.collect(
      MemoryUsageCollector(collector, storageManager)
    )
  }
}
