package com.raltaro.radio

import com.raltaro.radio.data.RadioStation

// Тип содержимого элемента по его индексу в списке.
class FavoriteListContentType(
    private val contentType: (RadioStation) -> Any?,
    private val items: List<RadioStation>
) : (Int) -> Any? {
    /**
     * Looks up the station at the index, then its content type. The index must be in range.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
