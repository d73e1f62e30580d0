package com.raltaro.radio

/**
 * Maps a list index to the content-type function's result for the track at that index.
 */
class TrackHistoryItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<TrackHistory>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
