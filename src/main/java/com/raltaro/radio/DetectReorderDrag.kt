/*
 * Runs a long-press reorder gesture for one station row: start records the row's index, each drag
 * adds vertical movement to dragOffsetY, and end moves the station within stations; end and cancel
 * both reset the shared state.
 */
package com.raltaro.radio

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import com.raltaro.radio.data.RadioStation

/**
 * Detects long-press drag gestures for reordering stations.
 */
suspend fun PointerInputScope.detectReorderDrag(
    isCurrent: Boolean,
    station: RadioStation,
    index: Int,
    draggedIndex: MutableState<Int?>,
    dragOffsetY: MutableState<Float>,
    itemHeightPx: Float,
    stations: MutableState<List<RadioStation>>
) {
    // Returning before the detector is installed means this row never sets draggedIndex.
    if (isCurrent) return // Can't drag currently playing station
    
    detectDragGesturesAfterLongPress(
        onDragStart = DragStartHandler(station, index, draggedIndex, dragOffsetY),
        onDragEnd = DragEndHandler(draggedIndex, itemHeightPx, dragOffsetY, stations),
        onDragCancel = DragCancelHandler(draggedIndex, dragOffsetY),
        onDrag = DragChangeHandler(dragOffsetY)
    )
}
