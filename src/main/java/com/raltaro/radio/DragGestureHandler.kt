/*
 * Connects the four drag callbacks to a long-press drag detector for one genre row. All four share
 * the same dragged-index and offset states, so start, update, end and cancel each see the others'
 * writes.
 */
package com.raltaro.radio

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal class DragGestureHandler(
    private val item: GenreItem,
    private val isEnabled: Boolean,
    private val index: Int,
    private val draggedIndex: MutableState<Int?>,
    private val dragOffsetY: MutableState<Float>,
    private val itemHeightPx: Float,
    private val genreItems: MutableState<List<GenreItem>>
) {
    suspend operator fun invoke(scope: PointerInputScope) {
        // Country-code rows, and rows built with isEnabled false, get no detector at all, so they
        // cannot be reordered.
        if (!item.isCountryCode && isEnabled) {
            scope.detectDragGesturesAfterLongPress(
                DragStart(index, draggedIndex, dragOffsetY),
                DragEnd(draggedIndex, itemHeightPx, dragOffsetY, genreItems),
                DragCancel(draggedIndex, dragOffsetY),
                DragUpdate(dragOffsetY)
            )
        }
    }
}
