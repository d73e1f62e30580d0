/*
 * Draws one genre entry of a lazy list as a card and wires it to drag reordering. Every row reads
 * the same dragged-index and drag-offset states that its gesture handler writes. Only the row
 * whose index matches the dragged index moves, draws on top and gains elevation.
 */
package com.raltaro.radio

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput

/**
 * Holds the list snapshot and the drag states shared with every row; invoke renders items[index],
 * so index must lie within items.
 */
class GenreItemContent(
    private val items: List<GenreItem>,
    private val sizes: AdaptedSizes,
    private val itemHeightPx: Float,
    private val draggedIndex: MutableState<Int?>,
    private val dragOffsetY: MutableState<Float>,
    private val genreItems: MutableState<List<GenreItem>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val isEnabled = item.isEnabled
        val currentDraggedIndex = draggedIndex.value
        val isDragged = currentDraggedIndex == index
        // Rows that are not dragged get a zero offset, so a leftover dragOffsetY never shifts
        // them.
        val currentDragOffsetY = if (isDragged) dragOffsetY.value else 0f

        Card(
            modifier = Modifier
                .fillMaxWidth()
                .height(sizes.dp(64))
                .offset(OffsetYToIntOffset(currentDragOffsetY))
                .zIndex(if (isDragged) 2f else 0f)
                .pointerInput(item.name, isEnabled, item.isCountryCode) {
                    DragGestureHandler(
                        item = item,
                        isEnabled = isEnabled,
                        index = index,
                        draggedIndex = draggedIndex,
                        dragOffsetY = dragOffsetY,
                        itemHeightPx = itemHeightPx,
                        genreItems = genreItems,
                    )(this)
                },
            shape = RoundedCornerShape(sizes.dp(12)),
            colors = CardDefaults.cardColors(
                containerColor = if (isEnabled) AppColors.surfaceVariant else Color(0xFF1F1F2E),
            ),
            elevation = CardDefaults.cardElevation(
                defaultElevation = sizes.dp(if (isDragged) 12 else 2),
            ),
            content = {
                GenreItemRow(
                    sizes = sizes,
                    item = item,
                    isEnabled = isEnabled,
                    genreItems = genreItems,
                )
            },
        )
    }
}
