/*
 * Adapts a two-argument key function into a per-index lookup over a fixed item list.
 */
package com.raltaro.radio

class GenreItemKeyFunction(
    private val key: (Int, GenreItem) -> Any,
    private val items: List<GenreItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
