/*
 * Marks this row's index as the one being dragged and restarts its offset at zero. The touch
 * position is ignored.
 */
package com.raltaro.radio

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class DragStart(
    private val index: Int,
    private val draggedIndex: MutableState<Int?>,
    private val dragOffsetY: MutableState<Float>
) : (Offset) -> Unit {
    override fun invoke(p1: Offset) {
        draggedIndex.value = index
        dragOffsetY.value = 0f
    }
}
