/*
 * Turns an index into the key computed from that item.
 */
package com.raltaro.radio

class UserFixesItemKey(
    private val key: (Any?) -> Any,
    private val items: List<*>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
