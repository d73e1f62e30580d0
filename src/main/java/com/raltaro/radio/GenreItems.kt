/*
 * Adds genre rows to a LazyColumn and supplies the helpers those rows rely on. The two public item
 * builders read the current genre list from a State once, then emit one item per genre, keyed by
 * genre name. The genre row forwards paging callbacks, view mode and reset-dialog MutableStates,
 * and its reset click writes into those states. filterGenres narrows genre cards to a selected
 * country and, in FAVORITES mode, to favourites. onResetConfirmed and onResetDismissed clear the
 * same four dialog states, and only the confirm path calls viewModel.resetGenre.
 */
package com.raltaro.radio

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape

/**
 * Shared empty callbacks; each one ignores its arguments and does nothing.
 */
private val onIgnoredString: (String) -> Unit = {}
private val onNoop: () -> Unit = {}
private val onIgnoredText: (String) -> Unit = {}

private val onIgnoredPair: (String, String) -> Unit = { _, _ -> }

private val onViewModeChanged: (MainViewModel.SubGenreViewMode) -> Unit = {}
private val onIgnoredSelection: (String) -> Unit = {}

/**
 * Thin wrappers over state.value; a read through them during composition is tracked just like a
 * direct .value read.
 */
private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readFirstString(state: MutableState<String?>): String? = state.value

private fun readSecondString(state: MutableState<String?>): String? = state.value

private fun readThirdString(state: MutableState<String?>): String? = state.value

/**
 * A null language gives false, and the match ignores case, so "RUSSIAN" also counts.
 */
private fun isRussian(language: String?): Boolean {
    return language != null && language.equals("Russian", ignoreCase = true)
}

/**
 * The || short-circuits, so when the first flag is true the second state is not read at all.
 */
private fun anyFlagSet(state: State<Boolean>, state2: State<Boolean>): Boolean {
    return firstFlag(state) || secondFlag(state2)
}

private fun genreList(state: State<List<GenreStations>>): List<GenreStations> = state.value

private fun firstFlag(state: State<Boolean>): Boolean = state.value

private fun secondFlag(state: State<Boolean>): Boolean = state.value

private fun isFilterActive(state: State<Boolean>): Boolean = state.value

private fun readIntState(state: MutableState<Int>): Int = state.value

private fun writeIntState(state: MutableState<Int>, value: Int) { state.value = value }

// With a selected country (and the filter not active) only that country's genres that have stations are shown.
private fun filterGenres(
    subGenreViewMode: MainViewModel.SubGenreViewMode,
    selectedCountry: String?,
    countryStations: Map<String, List<String>>,
    genreCards: List<GenreStations>,
    parsedFavorites: List<String>,
    filterActive: State<Boolean>
): List<GenreStations> {
    // LIST mode always yields an empty list, whatever the other inputs are.
    if (subGenreViewMode == MainViewModel.SubGenreViewMode.LIST) return emptyList()
    // The unfiltered genreCards are returned when no country is selected, when the country map is
    // empty, or when the filter is active.
    return if (selectedCountry != null && countryStations.isNotEmpty() && !isFilterActive(filterActive)) {
        // This takes the first key that matches while ignoring case, in map iteration order; with
        // no match countryGenres is empty and so is the result.
        val matching = countryStations.entries.firstOrNull { it.key.equals(selectedCountry, ignoreCase = true) }
        var countryGenres = matching?.value ?: emptyList()
        // An empty favourites list leaves every country genre in place, so FAVORITES with no
        // favourites behaves like the full country list.
        if (subGenreViewMode == MainViewModel.SubGenreViewMode.FAVORITES && parsedFavorites.isNotEmpty()) {
            countryGenres = countryGenres.filter { g -> parsedFavorites.any { it.equals(g, ignoreCase = true) } }
        }
        // Each country genre name maps to the first card with the same name (ignoring case) that
        // has stations, and names without one are dropped; e.g. ["Rock","jazz"] with cards Rock(3
        // stations) and Jazz(0) gives [Rock]. The result follows the country list's order.
        countryGenres.mapNotNull { gName ->
            genreCards.firstOrNull { it.genre.equals(gName, ignoreCase = true) && it.stations.isNotEmpty() }
        }
    } else {
        genreCards
    }
}

// Pages hold 20 genres each.
private fun reportPage(onLoadPage: ((String, Int) -> Unit)?, selectedCountry: String, filteredList: List<GenreStations>) {
    // The page index uses integer division, so 45 genres report page 2 and 19 report page 0; a
    // null callback reports nothing.
    onLoadPage?.invoke(selectedCountry, filteredList.size / 20)
}

/**
 * The genre name is the lazy-list key, so the list needs distinct genre names.
 */
private fun genreKey(genre: GenreStations): Any = genre.genre

/**
 * A single content type lets every genre row share one reuse pool.
 */
private fun genreContentType(@Suppress("UNUSED_PARAMETER") genre: GenreStations): Any = "genre"

fun LazyListScope.addGenreItems(
    parsedGenres: State<List<GenreStations>>,
    filterParser: String?,
    favoriteSubGenres: List<String>,
    onToggleFavorite: (String) -> Unit,
    forceUpdateKey: String,
    isLoadingAll: Boolean,
    viewModel: MainViewModel,
    radioPlayerManager: RadioPlayerManager,
    onLoadPage: ((String, Int) -> Unit)?,
    currentGenre: String,
    pagingActive: Boolean,
    sz: com.raltaro.radio.AdaptedSizes,
    di: com.raltaro.radio.DeviceInfo,
    hasResetsToday: State<Boolean>,
    resetGenreName: MutableState<String>,
    resetCountryName: MutableState<String>,
    resetCountryCode: MutableState<String>,
    showResetConfirmDialog: MutableState<Boolean>
) {
    // The State is read once when the items are declared, and the key, contentType and content
    // lambdas all index this same list.
    val genres = genreList(parsedGenres)
    items(
        count = genres.size,
        key = { i -> genreKey(genres[i]) },
        contentType = { i -> genreContentType(genres[i]) }
    ) { idx ->
        AllGenresItemContent(genres, filterParser, favoriteSubGenres, onToggleFavorite, forceUpdateKey, isLoadingAll, viewModel, radioPlayerManager, onLoadPage, currentGenre, pagingActive, sz, di, hasResetsToday, resetGenreName, resetCountryName, resetCountryCode, showResetConfirmDialog)(this, idx)
    }
}

fun LazyListScope.addSubGenreItems(
    genres: State<List<GenreStations>>,
    countryCode: String?,
    subGenreViewMode: MainViewModel.SubGenreViewMode,
    isLoadingAll: Boolean,
    viewModel: MainViewModel,
    radioPlayerManager: RadioPlayerManager,
    onLoadPage: ((String, Int) -> Unit)?,
    currentGenre: String,
    pagingActive: Boolean,
    sz: com.raltaro.radio.AdaptedSizes,
    di: com.raltaro.radio.DeviceInfo,
    resetGenreName: MutableState<String>,
    resetCountryName: MutableState<String>,
    resetCountryCode: MutableState<String>,
    showResetConfirmDialog: MutableState<Boolean>
) {
    val genreItems = genreList(genres)
    items(
        count = genreItems.size,
        key = { i -> subGenreKey(genreItems[i]) },
        contentType = { i -> subGenreContentType(genreItems[i]) }
    ) { idx ->
        GenreSection(genre = genreItems[idx], parentGenre = countryCode, viewModeState = subGenreViewMode, isCountryMode = isLoadingAll, viewModel = viewModel, radioPlayerManager = radioPlayerManager, onGenreClick = onLoadPage, selectedCategory = currentGenre, useRussianStrings = pagingActive, sizes = sz, deviceInfo = di,
            onResetClick = { code, _, _ -> SecondaryResetDialogSelectionHandler(currentGenre, resetGenreName, resetCountryName, resetCountryCode, showResetConfirmDialog)(code) })
    }
}

private fun subGenreKey(genre: GenreStations): Any = genre.genre

private fun subGenreContentType(@Suppress("UNUSED_PARAMETER") genre: GenreStations): Any = "genre"

private fun onResetConfirmed(
    viewModel: MainViewModel,
    resetGenreName: MutableState<String?>,
    recentlyResetGenreName: MutableState<String?>,
    justResetGenre: MutableState<Boolean>,
    resetGenreTitle: MutableState<String?>
) {
    // resetGenreName is preferred and recentlyResetGenreName is the fallback; if both are null, !!
    // throws a NullPointerException before any state is cleared.
    val genreToReset = readThirdString(resetGenreName) ?: readFirstString(recentlyResetGenreName)!!
    viewModel.resetGenre(genreToReset)
    // The states are cleared only after resetGenre is called, so the name read above is the one
    // that gets reset.
    justResetGenre.value = false
    recentlyResetGenreName.value = null
    resetGenreTitle.value = null
    resetGenreName.value = null
}

private fun onResetDismissed(
    justResetGenre: MutableState<Boolean>,
    recentlyResetGenreName: MutableState<String?>,
    resetGenreName: MutableState<String?>,
    resetGenreTitle: MutableState<String?>
) {
    // Dismissing clears the same four states as confirming but never calls viewModel.resetGenre.
    justResetGenre.value = false
    recentlyResetGenreName.value = null
    resetGenreName.value = null
    resetGenreTitle.value = null
}
