package com.raltaro.radio

/**
 * contentType lookup for an indexed item; items carry no content type.
 */
class IndexedItemContentType(private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Still throws for an out-of-range index, and the item is discarded.
        items[index]
        return null
    }
}
