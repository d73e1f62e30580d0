package com.raltaro.radio

// Maps a lazy-list index to the content type of the item at that index.
class StationListsPanelItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Index must be valid for items, or this throws.
        return contentType(items[index])
    }
}
