/*
 * Returns a null type for every index; items[index] still throws when the index is out of range.
 */
package com.raltaro.radio

class GenreItemTypeFunction(
    private val items: List<GenreItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
