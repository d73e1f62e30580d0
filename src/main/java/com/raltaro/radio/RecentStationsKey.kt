/*
 * Maps an index to the key computed from the item there.
 */
package com.raltaro.radio

class RecentStationsKey(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
