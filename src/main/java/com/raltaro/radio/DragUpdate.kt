/*
 * Adds each drag event's vertical change to the shared offset. Horizontal movement is dropped, so
 * rows only move up and down.
 */
package com.raltaro.radio

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

internal class DragUpdate(
    private val dragOffsetY: MutableState<Float>
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(p1: PointerInputChange, p2: Offset) {
        dragOffsetY.value = dragOffsetY.value + p2.y
    }
}
