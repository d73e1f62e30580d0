/*
 * A content-type function that returns null for every item.
 */
package com.raltaro.radio

object RecentStationsDefaultContentType : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?) = null
}
