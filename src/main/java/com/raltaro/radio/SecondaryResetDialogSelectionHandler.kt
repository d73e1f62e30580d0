/*
 * Given a country-code genre, stores the current genre, its country name and the code in the
 * dialog state, then raises the confirmation flag.
 */
package com.raltaro.radio

import androidx.compose.runtime.MutableState

class SecondaryResetDialogSelectionHandler(
    private val currentGenre: String,
    private val resetGenreName: MutableState<String>,
    private val resetCountryName: MutableState<String>,
    private val resetCountryCode: MutableState<String>,
    private val showResetConfirmDialog: MutableState<Boolean>
) : (String) -> Unit {
    override fun invoke(genre: String) {
        val countryName = getCountryName(genre)
        // The argument supplies only the country code and name; the genre name always comes from
        // the stored currentGenre.
        resetGenreName.value = currentGenre
        resetCountryName.value = countryName
        resetCountryCode.value = genre
        showResetConfirmDialog.value = true
    }
}
