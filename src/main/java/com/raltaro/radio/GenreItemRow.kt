/*
 * Draws one row of a genre list: a leading checkbox (or, for country-code entries, a globe badge),
 * a numbered badge giving the entry's position among enabled genres, the name, and a drag-handle
 * box for enabled genres. Checking or unchecking builds a new ID list from getGenreOrderList and
 * passes it, with the shared genreItems state, to updateEnabledList, so the row only reads that
 * state for drawing and leaves changes to those helpers. Spacers stand in for absent elements so
 * columns stay aligned across rows whatever each item's state.
 */
package com.raltaro.radio

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

/**
 * isEnabled comes from the caller and drives the checkbox, colors, badge and drag handle, while
 * item.isEnabled is read only when counting the position number, so the two can disagree.
 */
@Composable
fun ColumnScope.GenreItemRow(
    sizes: AdaptedSizes,
    item: GenreItem,
    isEnabled: Boolean,
    genreItems: MutableState<List<GenreItem>>
) {
    // One size unit for the checkbox, the globe badge, the drag-handle box and its placeholder
    // spacer, so the first and last columns line up in every row.
    val checkboxSize = 36
    // Used both for the row's horizontal padding and for the name's text size.
    val fontSize = 16

    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = sizes.dp(fontSize)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Checkbox (КРУПНЫЙ)
        if (item.isCountryCode) {
            Box(
                modifier = Modifier
                    .size(sizes.dp(checkboxSize))
                    .clip(CircleShape)
                    .background(AppColors.success.copy(alpha = 0.2f)),
                contentAlignment = Alignment.Center
            ) {
                Text("🌍", fontSize = sizes.sp(18))
            }
        } else {
            // Checking appends the item's genreID to the end of the current order list; unchecking
            // removes every occurrence of that ID and keeps the other IDs in their order.
            Checkbox(
                checked = isEnabled,
                onCheckedChange = { checked ->
                    updateEnabledList(genreItems = genreItems, listOfIDs =
                        if (checked) getGenreOrderList(genreItems) + item.genreID
                        else
                            getGenreOrderList(genreItems).filter { it != item.genreID }
                    )
                },
                modifier = Modifier.size(sizes.dp(checkboxSize)),
                enabled = !item.isCountryCode,
                colors = CheckboxDefaults.colors(
                    checkedColor = AppColors.primary,
                    uncheckedColor = Color(0xFF888888),
                )
            )
        }

        Spacer(Modifier.width(sizes.dp(8)))

        // Номер (для включённых)
        if (isEnabled && !item.isCountryCode) {
            // Position is the 1-based index among enabled, non-country items in the current list,
            // e.g. enabled [A, B, C] gives B the number 2; indexOf compares by equality, so if no
            // equal entry is in the filtered list it returns -1 and the badge shows 0.
            val number = genreItems.value
                .filter { it.isEnabled && !it.isCountryCode }
                .indexOf(item) + 1

            Box(
                modifier = Modifier
                    .size(sizes.dp(28))
                    .clip(CircleShape)
                    .background(
                        Brush.horizontalGradient(colors = listOf(AppColors.primary, AppColors.primaryDark)),
                    ),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = number.toString(),
                    color = Color.White,
                    fontSize = sizes.sp(12),
                    fontWeight = FontWeight.Bold
                )
            }
            // The 28 of the badge plus this 12 equals the 40 of the else branch, so names start at
            // the same x in every row.
            Spacer(Modifier.width(sizes.dp(12)))
        } else {
            Spacer(Modifier.width(sizes.dp(40)))
        }

        // Название
        Text(
            text = if (item.isCountryCode) "📍 ${item.name}" else item.name,
            modifier = Modifier.weight(1f),
            color = if (isEnabled) Color.White else Color(0xFF888888),
            fontSize = sizes.sp(fontSize),
            fontWeight = if (isEnabled) FontWeight.Medium else FontWeight.Normal,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )

        // Иконка перетаскивания (дальше после названия)
        if (isEnabled && !item.isCountryCode) {
            Box(
                modifier = Modifier
                    .size(sizes.dp(checkboxSize))
                    .clip(CircleShape)
                    .background(Color(0xFF1F1F2E)),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.Default.DragHandle,
                    contentDescription = null,
                    modifier = Modifier.size(sizes.dp(20)),
                    tint = AppColors.onSurfaceVariant
                )
            }
        } else {
            // Matches the drag-handle box width, so the name's weight(1f) gets the same space
            // whether or not the handle is shown.
            Spacer(Modifier.width(sizes.dp(checkboxSize)))
        }
    }
}
