package com.raltaro.radio

/**
 * isEnabled is a var but still part of equals and hashCode, so toggling it changes the hash.
 */
data class GenreItem(val name: String, var isEnabled: Boolean, val isCountryCode: Boolean = false) {
    // The genre's tag, as the active-genre and order lists hold it.
    val genreID: String get() = name
}
