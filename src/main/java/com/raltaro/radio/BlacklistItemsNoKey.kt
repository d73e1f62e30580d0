/*
 * Returns null for every string, giving no per-item value.
 */
package com.raltaro.radio

internal object BlacklistItemsNoKey : Function1<String, Nothing?> {
    public override operator fun invoke(item: String): Nothing? = null
}
