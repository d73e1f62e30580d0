/*
 * Key function that returns null for every item, whatever is passed.
 */
package com.raltaro.radio

object FixedItemNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
