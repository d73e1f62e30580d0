/*
 * Adds the vertical part of each drag movement to the shared offset, which the drag-end handler
 * later turns into row steps.
 */
package com.raltaro.radio

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

/**
 * Class-level onDrag callback
 */
class DragChangeHandler(
    private val dragOffsetY: MutableState<Float>
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, offset: Offset) {
        dragOffsetY.value += offset.y
    }
}
