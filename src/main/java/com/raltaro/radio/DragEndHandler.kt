/*
 * Ends a reorder drag by turning the accumulated vertical offset into row steps, moving the
 * dragged station to that index and clearing the shared drag state.
 */
package com.raltaro.radio

import androidx.compose.runtime.MutableState
import com.raltaro.radio.data.RadioStation
import kotlin.math.roundToInt

/**
 * Class-level onDragEnd callback
 */
class DragEndHandler(
    private val draggedIndex: MutableState<Int?>,
    private val itemHeightPx: Float,
    private val dragOffsetY: MutableState<Float>,
    private val stations: MutableState<List<RadioStation>>
) : () -> Unit {
    override fun invoke() {
        val currentIdx = draggedIndex.value
        if (currentIdx != null) {
            val draggedIdx = currentIdx
            val singleStepDistance = itemHeightPx
            // At itemHeightPx 100, offset 240 rounds to 2 steps, so index 1 targets 3, clamped to
            // the list bounds.
            val offsetSteps = (dragOffsetY.value / singleStepDistance).roundToInt()
            var newIdx = (draggedIdx + offsetSteps).coerceIn(0, stations.value.lastIndex)
            val minimalMovePx = singleStepDistance * 0.3f
            // Anything below half a row rounds to zero steps, but a move beyond 30 percent of a
            // row still shifts one place: offset 40 moves down one.
            if (offsetSteps == 0) {
                if (dragOffsetY.value > 0f && dragOffsetY.value > minimalMovePx) {
                    newIdx = (draggedIdx + 1).coerceAtMost(stations.value.lastIndex)
                } else if (dragOffsetY.value < 0f && dragOffsetY.value < -minimalMovePx) {
                    newIdx = (draggedIdx - 1).coerceAtLeast(0)
                }
            }
            if (draggedIdx != newIdx) {
                val list = stations.value.toMutableList()
                // After removal the list size equals the old lastIndex, so newIdx remains a valid
                // insert position.
                list.add(newIdx, list.removeAt(draggedIdx))
                stations.value = list
            }
        }
        draggedIndex.value = null
        dragOffsetY.value = 0f
    }
}
