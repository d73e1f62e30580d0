/*
 * Finishes a drag by turning the accumulated vertical offset into a list position, moving the
 * dragged genre there, and then clearing the drag state.
 */
package com.raltaro.radio

import androidx.compose.runtime.MutableState
import kotlin.math.roundToInt

internal class DragEnd(
    private val draggedIndex: MutableState<Int?>,
    private val itemHeightPx: Float,
    private val dragOffsetY: MutableState<Float>,
    private val genreItems: MutableState<List<GenreItem>>
) : () -> Unit {
    override fun invoke() {
        val currentDraggedIndex = draggedIndex.value
        if (currentDraggedIndex != null) {
            val items = genreItems.value
            // Number of whole item slots the drag has travelled, rounded to the nearest one
            val offsetIndices = (dragOffsetY.value / itemHeightPx).roundToInt()
            // For example, if the drag started at index 2 with an offset of 130 px and a height of
            // 50 px, 2.6 rounds to 3, giving target 5, which is then clamped to the last index.
            val targetIndex = (currentDraggedIndex + offsetIndices).coerceIn(0, items.lastIndex)

            if (currentDraggedIndex != targetIndex) {
                val newItems = items.toMutableList()
                val movedItem = newItems.removeAt(currentDraggedIndex)
                newItems.add(targetIndex, movedItem)
                genreItems.value = newItems
            }
        }
        // This reset runs even when nothing was being dragged or no move happened, so the next
        // drag always starts clean.
        draggedIndex.value = null
        dragOffsetY.value = 0f
    }
}
