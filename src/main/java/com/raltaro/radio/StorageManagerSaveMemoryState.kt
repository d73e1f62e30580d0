/*
 * Saves a memory snapshot made of the check time, the megabytes used, and the low and critical
 * flags, so each flag can be read with the time it was measured.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.MutablePreferences

internal fun StorageManager.saveMemoryState(
    preferences: MutablePreferences,
    usedMB: Float,
    isLow: Boolean,
    isCritical: Boolean
) {
    preferences[MEMORY_CHECK_TIME_KEY] = System.currentTimeMillis()
    preferences[MEMORY_USAGE_KEY] = usedMB
    preferences[MEMORY_LOW_FLAG_KEY] = isLow
    preferences[MEMORY_CRITICAL_FLAG_KEY] = isCritical
}
