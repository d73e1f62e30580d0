package com.raltaro.radio

import com.raltaro.radio.data.RadioStation

// Тип содержимого по умолчанию для элементов списка избранного.
object FavoriteListDefaultContentType : (RadioStation) -> Nothing? {
    /**
     * Returns null for every station, so all items share one content type.
     */
    override fun invoke(station: RadioStation): Nothing? = null
}
