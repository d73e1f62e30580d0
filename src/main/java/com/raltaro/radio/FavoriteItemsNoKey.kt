/*
 * Returns null for every station, giving no per-item value.
 */
package com.raltaro.radio

import com.raltaro.radio.data.RadioStation

internal object FavoriteItemsNoKey : Function1<RadioStation, Nothing?> {
    public override operator fun invoke(item: RadioStation): Nothing? = null
}
