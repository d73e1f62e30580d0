/*
 * Function object that ignores its argument and always returns null.
 */
package com.raltaro.radio

object LazyItemsDefault1 : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
