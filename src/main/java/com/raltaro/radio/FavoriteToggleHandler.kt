/*
 * Forwards a sub-genre unchanged to the wrapped toggle callback.
 */
package com.raltaro.radio

class FavoriteToggleHandler(private val onToggleFavorite: (String) -> Unit) :
    (String) -> Unit {
    override fun invoke(subGenre: String) {
        onToggleFavorite(subGenre)
    }
}
