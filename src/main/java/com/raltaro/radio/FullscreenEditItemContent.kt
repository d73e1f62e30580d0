/*
 * Draws one row of a reorderable, multi-select station list as a Card and lets the user drag that
 * row to a new position. The row reads its station from items by index. All rows share the same
 * MutableState objects: selectedToDelete holds the stationuuid values checked for deletion,
 * draggedIndex and dragOffsetY track the one row being dragged, and stations is the list that a
 * drag reorders. As the pointer travels, a drag moves the station within stations one slot at a
 * time, and ending or cancelling the drag clears the drag state.
 */
package com.raltaro.radio

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.CheckBoxOutlineBlank
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

import coil.compose.AsyncImage

import com.raltaro.radio.data.RadioStation

import kotlin.math.roundToInt

/**
 * One instance serves every row: layout sizes, localized labels and shared states are fixed at
 * construction, and invoke is called once per index. itemHeightPx is the pixel distance counted as
 * one slot when drag distance is turned into a position change, so it must be positive.
 */
class FullscreenEditItemContent(
    private val items: List<RadioStation>,
    private val currentStation: RadioStation?,
    private val cardHeight: Dp,
    private val itemHeightPx: Float,
    private val sizes: AdaptedSizes,
    private val scaleMultiplier: Float,
    private val selectedToDelete: MutableState<Set<String>>,
    private val draggedIndex: MutableState<Int?>,
    private val dragOffsetY: MutableState<Float>,
    private val stations: MutableState<List<RadioStation>>,
    private val checkboxSize: Dp,
    private val iconSize: Dp,
    private val nameFontSize: TextUnit,
    private val useRussianStrings: Boolean,
    private val nowStr: String,
    private val detailFontSize: TextUnit,
    private val nowPlayingStr: String
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val station = items[index]
        // Stations match by stationuuid, not by object identity, and with no current station no
        // row is marked.
        val isCurrentStation = currentStation?.stationuuid == station.stationuuid
        val isSelectedForDelete = station.stationuuid in (selectedToDelete.value)
        // Only the row whose index equals draggedIndex is shifted by the drag offset, raised with
        // zIndex 2 and given the higher elevation; every other row draws in place.
        val isDragging = draggedIndex.value == index
        val offsetY = if (isDragging) dragOffsetY.value else 0f
        
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .height(cardHeight)
                .offset { IntOffset(0, offsetY.roundToInt()) }
                .zIndex(if (isDragging) 2f else 0f)
                .pointerInput(
                    station.stationuuid,
                    isCurrentStation
                ) {
                    // The detector is keyed on the station and its current-station flag, not on
                    // index, so a running gesture keeps the index it started with, which is why
                    // onDrag reads the live position from draggedIndex. Starting a drag zeroes the
                    // offset so that motion left over from an earlier drag is not counted.
                    detectDragGestures(
                        onDragStart = {
                            draggedIndex.value = index
                            dragOffsetY.value = 0f
                        },
                        onDrag = { change, dragAmount ->
                            change.consume()
                            dragOffsetY.value += dragAmount.y
                            // The row's current place: after a move it is no longer index
                            val from = draggedIndex.value ?: index
                            // Move the item once the drag passes a whole item height
                            val targetIndex = (from + (dragOffsetY.value / itemHeightPx).roundToInt())
                                .coerceIn(0, stations.value.size - 1)
                            if (targetIndex != from) {
                                // Because the quotient is rounded, a row moves once it passes half
                                // a slot. With itemHeightPx 100, from 2 and 160 px dragged, 1.6
                                // rounds to 2 and the target is 4, clamped to the last index; 60
                                // px alone already moves one slot.
                                val newList = stations.value.toMutableList().apply {
                                    // Removing first and then inserting at targetIndex leaves the
                                    // station at exactly targetIndex in the new list, whether it
                                    // moves up or down.
                                    add(targetIndex, removeAt(from))
                                }
                                // A fresh list is assigned instead of being edited in place, so
                                // the state change is observed and the list recomposes.
                                stations.value = newList
                                // The dragged marker follows the station to its new slot, which
                                // keeps the row highlighted and makes that slot the starting point
                                // of the next onDrag.
                                draggedIndex.value = targetIndex
                                // The distance just covered by the move is taken off the offset so
                                // the card stays under the pointer: 160 - 2 × 100 leaves -40, so
                                // the card is drawn 40 px above its new slot.
                                dragOffsetY.value -= (targetIndex - from) * itemHeightPx
                            }
                        },
                        onDragEnd = {
                            draggedIndex.value = null
                            dragOffsetY.value = 0f
                        },
                        onDragCancel = {
                            draggedIndex.value = null
                            dragOffsetY.value = 0f
                        }
                    )
                },
            shape = RoundedCornerShape(sizes.dp(14f * scaleMultiplier)),
            colors = CardDefaults.cardColors(
                containerColor = when {
                    // Selection for deletion takes precedence over the current-station tint when
                    // both apply.
                    isSelectedForDelete -> AppColors.error.copy(alpha = 0.18f)
                    isCurrentStation -> AppColors.success.copy(alpha = 0.12f)
                    else -> AppColors.surfaceVariant
                }
            ),
            elevation = CardDefaults.cardElevation(defaultElevation = sizes.dp((if (isDragging) 12f else 2f) * scaleMultiplier))
        ) {
                Row(
                    modifier = Modifier.fillMaxSize(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The handle only marks the row as draggable, since the drag detector sits on
                    // the whole card. Its description follows useRussianStrings.
                    Icon(
                        imageVector = Icons.Default.DragHandle,
                        contentDescription = if (useRussianStrings) "Перетащить" else "Drag",
                        tint = AppColors.textMuted,
                        modifier = Modifier
                            .padding(horizontal = sizes.dp(8f * scaleMultiplier))
                            .size(checkboxSize)
                    )

                    Icon(
                        imageVector = if (isSelectedForDelete) Icons.Default.CheckBox
                                      else Icons.Default.CheckBoxOutlineBlank,
                        contentDescription = null,
                        tint = if (isSelectedForDelete) AppColors.error else AppColors.textMuted,
                        modifier = Modifier
                            .padding(start = sizes.dp(4f * scaleMultiplier), end = sizes.dp(8f * scaleMultiplier))
                            .size(checkboxSize)
                            .clickable {
                                // Toggling builds a new set with + or - so the state change is
                                // observed. isSelectedForDelete is the value from this
                                // composition, and a set ignores a duplicate add.
                                selectedToDelete.value = if (isSelectedForDelete) {
                                    selectedToDelete.value - station.stationuuid
                                } else {
                                    selectedToDelete.value + station.stationuuid
                                }
                            }
                    )

                    // A station with a favicon shows the loaded image clipped to a circle; without
                    // one, a circle of the same outer size shows the first letter of the name.
                    station.favicon?.let { favicon ->
                        Box(
                            modifier = Modifier
                                .padding(start = 4.dp, end = 8.dp)
                                .size(iconSize),
                            contentAlignment = Alignment.Center
                        ) {
                            AsyncImage(
                                model = favicon,
                                contentDescription = station.name,
                                modifier = Modifier
                                    .size(sizes.dp(40f * scaleMultiplier))
                                    .clip(CircleShape)
                            )
                        }
                    } ?: run {
                        Box(
                            modifier = Modifier
                                .padding(start = 4.dp, end = 8.dp)
                                .size(iconSize)
                                .background(AppColors.surfaceCard, CircleShape),
                            contentAlignment = Alignment.Center
                        ) {
                            // take(1) yields an empty string for an empty name rather than
                            // failing.
                            Text(
                                text = station.name.take(1),
                                color = AppColors.textPrimary,
                                fontSize = nameFontSize
                            )
                        }
                    }

                    // weight(1f) gives the text column all the width the icons leave over, which
                    // pushes the trailing label to the right edge.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .padding(vertical = 4.dp),
                        verticalArrangement = Arrangement.Center
                    ) {
                        Text(
                            text = station.name,
                            color = AppColors.textPrimary,
                            fontSize = nameFontSize,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        // A missing country shows as empty text, so the row keeps the same line
                        // layout.
                        Text(
                            text = station.country ?: "",
                            color = AppColors.textMuted,
                            fontSize = detailFontSize,
                            maxLines = 1
                        )
                        // The current station gets both this label under its details and the
                        // trailing label that follows the column.
                        if (isCurrentStation) {
                            Text(
                                text = nowPlayingStr,
                                color = AppColors.primary,
                                fontSize = detailFontSize,
                                maxLines = 1
                            )
                        }
                    }

                    if (isCurrentStation) {
                        Text(
                            text = nowStr,
                            color = AppColors.primary,
                            fontSize = detailFontSize,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(end = sizes.dp(8f * scaleMultiplier))
                        )
                    }
                }
            }
    }
}
