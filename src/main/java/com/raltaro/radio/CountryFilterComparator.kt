/*
 * Orders GenreStations so entries whose genre exactly equals countryCode come first; all other
 * entries compare equal, so a stable sort keeps their order.
 */
package com.raltaro.radio

class CountryFilterComparator(
    private val countryCode: String
) : Comparator<GenreStations> {

    override fun compare(a: GenreStations, b: GenreStations): Int {
        // Приоритет у заданного кода страны
        val aIsPriority = a.genre == countryCode
        val bIsPriority = b.genre == countryCode

        // Приоритетные идут первыми
        return compareValues(if (aIsPriority) 0 else 1, if (bIsPriority) 0 else 1)
    }
}
