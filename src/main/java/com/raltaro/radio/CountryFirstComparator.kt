/*
 * Sorts GenreStations whose genre equals countryCode, case-sensitively, ahead of every other
 * entry; non-matching entries tie, so a stable sort leaves their relative order unchanged.
 */
package com.raltaro.radio

class CountryFirstComparator(
    private val countryCode: String
) : Comparator<GenreStations> {

    override fun compare(a: GenreStations, b: GenreStations): Int {
        // Специальная обработка для кода страны пользователя
        val aIsUserCountry = a.genre == countryCode
        val bIsUserCountry = b.genre == countryCode

        val aIsPriority = aIsUserCountry
        val bIsPriority = bIsUserCountry

        return compareValues(if (aIsPriority) 0 else 1, if (bIsPriority) 0 else 1)
    }
}
