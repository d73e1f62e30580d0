package com.raltaro.radio

private suspend fun MainViewModel.loadSubGenresStations(mainGenre: String) {
    _isLoading.value = true
    try {
        val subGenres = genreTree.value.entries
            .find { it.key.equals(mainGenre, ignoreCase = true) }
            ?.value
            ?: emptyList()

        var validSubGenres = subGenres
        // With no genre-tree entry for "Russian", a fixed list of sub-genres is used instead.
        if (validSubGenres.isEmpty() && mainGenre.equals("Russian", ignoreCase = true)) {
            validSubGenres = listOf("News", "Pop", "Hits", "Rock", "Classical", "Lounge", "Chillout", "Top40", "Ukrainian")
        }

        // For the Russian genre, sub-genres named "Russian"/"Русский" are kept even if absent from the full genre list
        var validSubGenres2 = validSubGenres.filter { sub ->
            fullGenreList.any { it.equals(sub, ignoreCase = true) } ||
            (mainGenre.equals("Russian", ignoreCase = true) && (sub.contains("Russian", ignoreCase = true) || sub.contains("Русский", ignoreCase = true)))
        }

        // If filtering removed every sub-genre, Russian falls back to the fixed list again,
        // unchecked against fullGenreList.
        if (validSubGenres2.isEmpty() && mainGenre.equals("Russian", ignoreCase = true)) {
            validSubGenres2 = listOf("News", "Pop", "Hits", "Rock", "Classical", "Lounge", "Chillout", "Top40", "Ukrainian")
        }

        val orderedSubGenres = applySubGenreOrder(validSubGenres2)

        // At most 10 sub-genres are loaded, each with its own request for up to 20 stations.
        val genreStationsList = orderedSubGenres.take(10).map { sub ->

            val stationsRaw = myServerApi.getStationsBySubGenre(mainGenre, sub, 0, 20)
            val stationsSorted = sortStations(stationsRaw)

            // A result of exactly 20 marks a full first page.
            GenreStations(sub, stationsSorted, stationsRaw.size == 20, 1, false)
        }

        val existing = _stationsByGenre.value.toMutableList()
        // Entries of other genres stay; those prefixed with "mainGenre/" or named like a loaded sub-genre are replaced.
        existing.removeAll { old -> old.genre.startsWith("$mainGenre/") || genreStationsList.any { it.genre == old.genre } }
        existing.addAll(genreStationsList)
        _stationsByGenre.value = existing

    } catch (e: Exception) {
        // Load failures are ignored; the loading flag is reset below
    } finally {
        _isLoading.value = false
    }
}
