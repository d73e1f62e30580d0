/*
 * Adapts a per-item content-type function into a lookup by list index.
 */
package com.raltaro.radio

class UserFixesItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
