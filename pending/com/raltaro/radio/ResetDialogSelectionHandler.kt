/*
 * Fills the reset dialog's state from a chosen country-code genre, then opens the confirmation
 * dialog by setting its flag.
 */
package com.raltaro.radio

import androidx.compose.runtime.MutableState

class ResetDialogSelectionHandler(
    private val currentGenre: String,
    private val resetGenreName: MutableState<String>,
    private val resetCountryName: MutableState<String>,
    private val resetCountryCode: MutableState<String>,
    private val showResetConfirmDialog: MutableState<Boolean>
) : (String) -> Unit {
    override fun invoke(genre: String) {
        val countryName = getCountryName(genre)
        // The genre name comes from the handler's own currentGenre, not from the argument, which
        // supplies only the code and country name.
        resetGenreName.value = currentGenre
        resetCountryName.value = countryName
        resetCountryCode.value = genre
        showResetConfirmDialog.value = true
    }
}
