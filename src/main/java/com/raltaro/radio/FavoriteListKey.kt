package com.raltaro.radio

import com.raltaro.radio.data.RadioStation

// Ключ элемента по его индексу в списке.
class FavoriteListKey(
    private val key: (RadioStation) -> Any,
    private val items: List<RadioStation>
) : (Int) -> Any {
    /**
     * The index must lie within items, and key must give each station a distinct key.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
