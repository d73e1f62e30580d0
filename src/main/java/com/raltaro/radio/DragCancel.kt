/*
 * Clears the shared drag state when a drag is cancelled, leaving the genre list order unchanged.
 */
package com.raltaro.radio

import androidx.compose.runtime.MutableState

internal class DragCancel(
    private val draggedIndex: MutableState<Int?>,
    private val dragOffsetY: MutableState<Float>
) : () -> Unit {
    override fun invoke() {
        draggedIndex.value = null
        dragOffsetY.value = 0f
    }
}
