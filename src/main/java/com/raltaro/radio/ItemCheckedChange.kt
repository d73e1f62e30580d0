/*
 * Sets the toggled genre's enabled flag to the new checked value and stores a fresh list, so the
 * state holder receives a new value.
 */
package com.raltaro.radio

import androidx.compose.runtime.MutableState

internal class ItemCheckedChange(
    private val genreItems: MutableState<List<GenreItem>>,
    private val item: GenreItem
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        val currentItems = genreItems.value
        val updatedItems = currentItems.map {
            // Items are matched by name, so every item with that name changes together.
            if (it.name == item.name) {
                it.copy(isEnabled = checked)
            } else {
                it
            }
        }
        genreItems.value = updatedItems.toMutableList()
    }
}
