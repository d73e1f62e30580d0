package com.raltaro.radio

/**
 * Every index maps to null, so all items share one content type.
 */
@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
internal class StationsListItemsIndexedContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The element is read (index checked) but no content type is used
        items[index]
        return null
    }
}
