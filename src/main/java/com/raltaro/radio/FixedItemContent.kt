/*
 * Renders the row at a given index of a lazy list, passing that entry's key and value to
 * FixedStationItem.
 */
package com.raltaro.radio

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class FixedItemContent(
    private val items: List<Map.Entry<String, String>>,
    private val context: Context
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException if index is outside items.
        val item = items[index]
        FixedStationItem(item.key, item.value) {
            Toast.makeText(context, "Удаление исправлений пока не реализовано", Toast.LENGTH_SHORT).show()
        }
    }
}
