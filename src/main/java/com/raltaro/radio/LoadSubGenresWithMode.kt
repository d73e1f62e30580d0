/*
 * Builds the sub-genre station rows for a main genre. It takes the genre's sub-genres from the
 * genre tree and keeps those found in the full genre list, with RUSSIAN_SUBGENRES as the fallback
 * when Russian ends up empty. The mode then filters them, and each row is filled with stations.
 * Rows are reused only while subGenresMainGenre matches this genre. If a load fails, the previous
 * rows stay in place.
 */
package com.raltaro.radio

import com.raltaro.radio.MainViewModel.SubGenreViewMode

internal suspend fun MainViewModel.loadSubGenresWithMode(
    mainGenre: String,
    mode: SubGenreViewMode
) {
    _isLoading.value = true

    try {
        if (mainGenre.equals("Russian", ignoreCase = true) && mode == SubGenreViewMode.FAVORITES) {
            // Clearing this makes the next load refetch rows instead of reusing them.
            subGenresMainGenre = null
            loadRussianSubGenres()
            return
        }

        val subGenres = genreTree.value.entries
            .find { it.key.equals(mainGenre, ignoreCase = true) }
            ?.value
            ?: emptyList()

        val candidateSubGenres = if (subGenres.isEmpty() && mainGenre.equals("Russian", ignoreCase = true)) {
            RUSSIAN_SUBGENRES
        } else {
            subGenres
        }
        val matchingSubGenres = candidateSubGenres.filter { sub ->
            fullGenreList.any { it.equals(sub, ignoreCase = true) }
        }
        val validSubGenres = if (matchingSubGenres.isEmpty() && mainGenre.equals("Russian", ignoreCase = true)) {
            RUSSIAN_SUBGENRES
        } else {
            matchingSubGenres
        }
        _allSubGenres.value =  validSubGenres

        val filtered = when (mode) {
            SubGenreViewMode.FAVORITES -> {
                if (mainGenre.equals("Russian", ignoreCase = true)) {
                    validSubGenres
                } else {
                    val favs = _favoriteSubGenres.value
                    // With no favorites saved, every valid sub-genre is shown rather than none.
                    if (favs.isEmpty()) validSubGenres
                    else validSubGenres.filter { sub -> favs.any { it.equals(sub, ignoreCase = true) } }
                }
            }
            else ->
                validSubGenres
        }

        // At most 20 rows are built, and a sub-genre whose fetch returns no stations gets no row.
        val newGenreStations = filtered.take(20).mapNotNull { sub ->
            val existing = _stationsByGenre.value
                .find { it.genre.equals(sub, ignoreCase = true) }

            // Reuse already loaded stations, otherwise fetch the first page
            if (existing != null && existing.stations.isNotEmpty() && mainGenre.equals(subGenresMainGenre, ignoreCase = true)) {
                existing
            } else {
                val res = myServerApi.getStationsBySubGenre(mainGenre, sub, 0, 20)

                val sorted = sortStations(res)

                if (sorted.isNotEmpty()) {
                    // The flag is true only when the first page came back full with 20 stations.
                    GenreStations(sub, sorted, res.size == 20, 1, false)
                } else null
            }
        }

        _stationsByGenre.value = newGenreStations
        // This is set only after the rows are stored, so a failed load never marks rows as
        // reusable.
        subGenresMainGenre = mainGenre

        _stations.value = emptyList()

    } catch (e: Exception) {
        // Load failures are ignored; the loading flag is reset below
    } finally {
        _isLoading.value = false
    }
}
