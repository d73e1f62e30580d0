package com.raltaro.radio

// Тип содержимого по умолчанию для элементов плейлиста.
object PlaylistDefaultContentType : (TrackHistory) -> Nothing? {
    /**
     * Returns null for every track, so all rows share one content type.
     */
    override fun invoke(history: TrackHistory): Nothing? = null
}
