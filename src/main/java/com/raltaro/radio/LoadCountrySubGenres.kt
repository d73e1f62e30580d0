/*
 * Builds per-genre station rows for a country. It picks sub-genres from genreTree or a fallback
 * list, keeps up to ten, and fetches stations for each one in turn. The selected genres change
 * even if loading fails. On an exception the previous genre rows stay.
 */
package com.raltaro.radio

internal suspend fun MainViewModel.loadCountrySubGenres(countryCode: String) {
    _isLoading.value = true
    _selectedMainGenre.value = countryCode
    _selectedSubGenre.value = null
    
    try {
        // The country key matches ignoring case, and a missing or empty entry falls to the
        // fallback list.
        val subGenres = genreTree.value.entries.firstOrNull {
            it.key.equals(countryCode, ignoreCase = true)
        }?.value.orEmpty().ifEmpty {
            // Если для страны нет поджанров, берём первые базовые жанры и жанры страны
            val baseGenres = fullGenreList.take(8)
            val countrySpecific = when (countryCode.uppercase()) {
                "US" -> listOf("American Pop", "American Rock", "American Country", "American Jazz")
                "GB" -> listOf("British Pop", "British Rock", "British Classical")
                "RU" -> listOf("Russian News", "Russian Pop", "Russian Rock", "Russian Hits", "Russian Classical")
                "UA" -> listOf("Ukrainian News", "Ukrainian Pop", "Ukrainian Rock")
                "KZ" -> listOf("Kazakh", "Kazakh Pop", "Kazakh Rock")
                else -> emptyList()
            }
            (baseGenres + countrySpecific).distinct()
        }
        
        // Keeps genres found in fullGenreList or containing the code; "Russian Pop" passes for RU
        // via "ru".
        val filtered = subGenres.filter { genre ->
            fullGenreList.any { it.equals(genre, ignoreCase = true) } ||
                genre.uppercase() == countryCode.uppercase() ||
                genre.contains(countryCode, ignoreCase = true)
        }.take(10)
        
        // Requests run one after another, and rows are published only after all succeed; the third
        // argument is true when exactly 20 came back.
        _stationsByGenre.value = filtered.map { genreName ->
            // Используем API для поиска станций по жанру и стране
            val stations = myServerApi.getStationsByCountrySubGenre(countryCode, genreName, 0, 20)
            val sortedStations = sortStations(stations)
            GenreStations(
                genreName,
                sortedStations,
                stations.size == 20,
                1,
                false
            )
        }
        _stations.value = emptyList()
    } catch (e: Exception) {
        // При ошибке оставляем прежний список жанров
    } finally {
        // This runs on success and on failure, so the loading flag is always cleared.
        _isLoading.value = false
    }
}
