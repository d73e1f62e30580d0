/*
 * Turns a per-station key function into an index lookup over items; an out-of-range index throws.
 */
package com.raltaro.radio

import com.raltaro.radio.data.RadioStation

internal class FavoriteItemsKey(
    private val key: (RadioStation) -> Any,
    private val items: List<RadioStation>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
