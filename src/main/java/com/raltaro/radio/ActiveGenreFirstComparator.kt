package com.raltaro.radio

// Comparator для сортировки по позиции жанра в списке активных жанров
class ActiveGenreFirstComparator(private val activeGenres: List<String>) : Comparator<GenreStations> {
    /**
     * Genres missing from activeGenres get index -1, so they sort before every active genre. With
     * ["rock","jazz"], the order is unknown, rock, jazz.
     */
    override fun compare(a: GenreStations, b: GenreStations): Int {
        val aIsActive = activeGenres.indexOfFirst { it.equals(a.genre, ignoreCase = true) }
        val bIsActive = activeGenres.indexOfFirst { it.equals(b.genre, ignoreCase = true) }

        // Жанры, которых нет в списке, получают позицию -1
        return compareValues(aIsActive, bIsActive)
    }
}
