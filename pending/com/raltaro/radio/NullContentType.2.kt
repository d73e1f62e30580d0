/*
 * A function object that ignores its argument and always returns null.
 */
package com.raltaro.radio

object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
