/*
 * Maps an index to the key computed from the index and its item.
 */
package com.raltaro.radio

class RecentStationsIndexedKey(
    private val key: Function2<Int, Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
