/*
 * Draws one entry of a lazy genre list. It fetches the GenreStations at the given index and
 * derives a capitalized display name and a raw title. In hierarchy mode it also builds a favorite
 * matcher and a favorite toggle. Remembered playback and reset handlers, the optional load-more
 * callback and a composite key then go to GenreSectionOptimized under that function's own
 * parameter names. The reset handler writes into the four MutableState holders the caller shares
 * with its reset dialog.
 */
package com.raltaro.radio

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

class AllGenresItemContent(
    private val items: List<GenreStations>,
    private val selectedMainGenre: String?,
    private val favoriteSubGenres: List<String>,
    private val onToggleFavorite: (String) -> Unit,
    private val forceUpdateKey: String,
    private val useGroupedData: Boolean,
    private val viewModel: MainViewModel,
    private val radioPlayerManager: RadioPlayerManager,
    private val onLoadMore: ((String, Int) -> Unit)?,
    private val currentGenre: String,
    private val useRussianStrings: Boolean,
    private val sizes: AdaptedSizes,
    private val deviceInfo: DeviceInfo,
    private val isHierarchyModeState: State<Boolean>,
    private val resetGenreName: MutableState<String>,
    private val resetCountryName: MutableState<String>,
    private val resetCountryCode: MutableState<String>,
    private val showResetConfirmDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // items[index] throws if index is outside the list.
        val genreStations = items[index]

        // Two upper-case letters are treated as a country code
        val displayName = when {
            genreStations.genre.length == 2 && genreStations.genre.all { it.isLetter() && it.isUpperCase() } -> {
                getCountryName(genreStations.genre)
            }
            // This matches "all", "ALL" and other casings; other names only get their first letter
            // raised, e.g. "jazz" becomes "Jazz".
            genreStations.genre.equals("All", ignoreCase = true) -> "All"
            else -> genreStations.genre.replaceFirstChar { it.uppercase() }
        }

        // This yields the genre text unchanged in every case, e.g. "jazz" stays lower case.
        val displayGenre = if (selectedMainGenre != null || genreStations.genre != "All") {
            genreStations.genre
        } else {
            "All"
        }

        // Reading the State here makes this item recompose when hierarchy mode flips.
        val isHierarchyMode = isHierarchyModeState.value

        // Outside hierarchy mode no matcher is built, and null goes to isCountryGenre.
        val currentSubGenre = if (isHierarchyMode) remember(favoriteSubGenres) { SubGenreFavoriteMatcher(favoriteSubGenres) } else {
            null
        }

        val currentToggleFavorite = if (isHierarchyModeState.value) remember(onToggleFavorite) { FavoriteToggleHandler(onToggleFavorite) } else {
            null
        }

        // For example, genre "jazz" with 20 stations on page 2 and key "k" gives "jazz_20_2_k", so
        // the key changes when stations are added, the page advances or forceUpdateKey changes.
        val genreKey = genreStations.genre + "_" + genreStations.stations.size + "_" + genreStations.currentPage + "_" + forceUpdateKey

        // The play callback is rebuilt only when one of these four keys changes.
        val currentOnLoadMore = remember(genreStations, useGroupedData, viewModel, radioPlayerManager) {
            SecondaryStationPlaybackHandler(genreStations, useGroupedData, viewModel, radioPlayerManager)
        }

        // This may be null and is passed through as is.
        val currentOnScrollUpdate = onLoadMore

        // Only currentGenre is a key, so a new currentGenre produces a handler that stores the new
        // genre name.
        val currentOnReset = remember(currentGenre) { SecondaryResetDialogSelectionHandler(currentGenre, resetGenreName, resetCountryName, resetCountryCode, showResetConfirmDialog) }

        GenreSectionOptimized(
            genreStations = genreStations,
            title = displayGenre,
            selectedGenre = displayName,
            onStationClick = currentOnLoadMore,
            onLoadMore = currentOnScrollUpdate,
            onResetGenre = currentOnReset,
            useRussianPlural = useRussianStrings,
            showReset = isHierarchyMode,
            isCountryGenre = currentSubGenre,
            onGenreReset = currentToggleFavorite,
            showAllStations = false,
            resetLabel = genreKey,
            sizes = sizes,
            deviceInfo = deviceInfo,
            radioPlayerManager = radioPlayerManager
        )
    }
}
