package com.raltaro.radio

// Тип содержимого элемента по его индексу в списке.
class PlaylistContentType(
    private val contentType: (TrackHistory) -> Any?,
    private val items: List<TrackHistory>
) : (Int) -> Any? {
    /**
     * Looks up the track at the index, then its content type. The index must be in range.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
