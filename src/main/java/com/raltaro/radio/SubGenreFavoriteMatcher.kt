/*
 * Reports whether a sub-genre is among the favorites, ignoring case; an empty list always gives
 * false.
 */
package com.raltaro.radio

class SubGenreFavoriteMatcher(private val favoriteSubGenres: List<String>) :
    (String) -> Boolean {
    override fun invoke(subGenre: String): Boolean =
        favoriteSubGenres.any { it.equals(subGenre, ignoreCase = true) }
}
