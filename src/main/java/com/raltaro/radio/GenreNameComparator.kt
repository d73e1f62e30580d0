/*
 * Orders GenreStations by genre name using natural, case-sensitive String comparison.
 */
package com.raltaro.radio

class GenreNameComparator : Comparator<GenreStations> {
    override fun compare(a: GenreStations, b: GenreStations): Int {
        // Сортировка по названию жанра
        return compareValues(a.genre, b.genre)
    }
}
