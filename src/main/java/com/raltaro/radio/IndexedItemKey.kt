package com.raltaro.radio

/**
 * Key lookup for an indexed item: applies the key function to the index and its item.
 */
class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // Throws for an out-of-range index and passes both index and item to key.
        return key(index, items[index])
    }
}
