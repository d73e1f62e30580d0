/*
 * Clears the shared drag state when a reorder gesture is cancelled, leaving stations untouched.
 */
package com.raltaro.radio

import androidx.compose.runtime.MutableState

/**
 * Class-level onDragCancel callback
 */
class DragCancelHandler(
    private val draggedIndex: MutableState<Int?>,
    private val dragOffsetY: MutableState<Float>
) : () -> Unit {
    override fun invoke() {
        draggedIndex.value = null
        dragOffsetY.value = 0f
    }
}
