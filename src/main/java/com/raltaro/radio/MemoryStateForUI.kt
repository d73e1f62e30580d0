/*
 * Used memory in megabytes with low and critical flags, for display.
 */
package com.raltaro.radio

data class MemoryStateForUI(
    val usedMB: Float,
    val isLow: Boolean,
    val isCritical: Boolean
)
