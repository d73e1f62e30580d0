/*
 * A content-type function that ignores its item and always returns null.
 */
package com.raltaro.radio

object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
