package com.raltaro.radio

// Comparator для сортировки по позиции жанра в списке активных жанров
class ActiveGenreFirstComparator(private val activeGenres: List<String>) : Comparator<GenreStations> {
    /**
     * Genres missing from activeGenres sort after every active genre. With ["rock","jazz"], the
     * order is rock, jazz, unknown.
     */
    override fun compare(a: GenreStations, b: GenreStations): Int {
        val aIsActive = activeGenres.indexOfFirst { it.equals(a.genre, ignoreCase = true) }.takeIf { it >= 0 } ?: Int.MAX_VALUE
        val bIsActive = activeGenres.indexOfFirst { it.equals(b.genre, ignoreCase = true) }.takeIf { it >= 0 } ?: Int.MAX_VALUE

        // Жанры, которых нет в списке, идут после активных
        return compareValues(aIsActive, bIsActive)
    }
}
