/*
 * A content-type function that returns null for every item.
 */
package com.raltaro.radio

object UserFixesItemNullType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
