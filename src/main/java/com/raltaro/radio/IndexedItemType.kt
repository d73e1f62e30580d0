package com.raltaro.radio

class IndexedItemType(
    private val items: List<Any?>
) : (Int) -> Any? {
    // Items share one content type, so no type is reported
    override fun invoke(index: Int): Any? {
        // Still indexes, so an out-of-range index throws here just as in IndexedItemKey.
        items[index]
        return null
    }
}
