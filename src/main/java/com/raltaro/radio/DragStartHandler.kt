/*
 * Marks a row as the one being dragged by storing its index and zeroing the accumulated offset, so
 * a new drag never inherits movement from an earlier one.
 */
package com.raltaro.radio

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.raltaro.radio.data.RadioStation

/**
 * Class-level onDragStart callback
 */
class DragStartHandler(
    private val station: RadioStation,
    private val index: Int,
    private val draggedIndex: MutableState<Int?>,
    private val dragOffsetY: MutableState<Float>
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        draggedIndex.value = index
        dragOffsetY.value = 0f
    }
}
