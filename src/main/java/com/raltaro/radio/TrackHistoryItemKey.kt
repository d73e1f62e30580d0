package com.raltaro.radio

/**
 * Maps a list index to the key function's result for that track.
 */
class TrackHistoryItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<TrackHistory>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
