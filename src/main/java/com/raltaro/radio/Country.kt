/*
 * Country name and code; the display name adds the code in parentheses unless the code is blank.
 */
package com.raltaro.radio

data class Country(
    val name: String,
    val code: String,
) {
    fun getDisplayName(): String = if (code.isNotBlank()) "$name ($code)" else name

    fun logCountry(tag: String = "Country") {
    }
}
