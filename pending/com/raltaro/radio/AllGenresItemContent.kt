/*
 * Renders one row of a lazy genre list. It picks the row's GenreStations by index, turns its genre
 * text into a title and a display name, and builds two remembered callbacks before handing
 * everything to GenreSectionOptimized. Playback goes through SecondaryStationPlaybackHandler. The
 * reset action goes through SecondaryResetDialogSelectionHandler, which writes to the four
 * MutableState holders shared with the caller's reset dialog.
 */
package com.raltaro.radio

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class AllGenresItemContent(
    private val items: List<GenreStations>,
    private val selectedMainGenre: String?,
    private val subGenreViewMode: MainViewModel.SubGenreViewMode,
    private val useGroupedData: Boolean,
    private val viewModel: MainViewModel,
    private val radioPlayerManager: RadioPlayerManager,
    private val onLoadMore: (String, Boolean) -> Unit,
    private val currentGenre: String,
    private val useRussianStrings: Boolean,
    private val sizes: AdaptedSizes,
    private val deviceInfo: DeviceInfo,
    private val resetGenreName: MutableState<String>,
    private val resetCountryName: MutableState<String>,
    private val resetCountryCode: MutableState<String>,
    private val showResetConfirmDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val genreStations = items[index]
        // This always ends up as the raw genre text, e.g. "rock" stays "rock", unlike the
        // capitalized display name below.
        val categoryTitle = if (selectedMainGenre != null || genreStations.genre != "All") genreStations.genre else "All"
        // A two-letter uppercase genre is a country code
        val genreNameForDisplay = if (genreStations.genre.length == 2 && genreStations.genre.all { it.isUpperCase() && it.isLetter() }) {
            getCountryName(genreStations.genre)
        } else if (genreStations.genre.equals("All", ignoreCase = true)) {
            "All"
        } else {
            // Only the first character changes, e.g. "rock" becomes "Rock"; any casing of "all"
            // was already mapped to "All" above.
            genreStations.genre.replaceFirstChar { it.uppercase() }
        }
        // This feeds autoSlideMode, while the isSubGenre argument below stays false.
        val isSubGenre = selectedMainGenre == null && subGenreViewMode != MainViewModel.SubGenreViewMode.LIST
        val onPlayStation = remember(genreStations, useGroupedData, viewModel, radioPlayerManager) {
            SecondaryStationPlaybackHandler(genreStations, useGroupedData, viewModel, radioPlayerManager)
        }
        // The MutableState holders are not keys, so the handler keeps the ones it captured when it
        // was first created.
        val onResetSelected = remember(currentGenre) {
            SecondaryResetDialogSelectionHandler(currentGenre, resetGenreName, resetCountryName, resetCountryCode, showResetConfirmDialog)
        }
        GenreSectionOptimized(
            genreStations = genreStations,
            displayName = categoryTitle,
            genreNameForDisplay = genreNameForDisplay,
            onPlayStation = onPlayStation,
            onLoadMore = onLoadMore,
            onResetSelected = onResetSelected,
            useRussianStrings = useRussianStrings,
            isSubGenre = false,
            selectedSubGenre = null,
            isFavorite = null,
            autoSlideMode = isSubGenre,
            showAdditionalInfo = genreStations.genre,
            sizes = sizes,
            device = deviceInfo,
            radioPlayerManager = radioPlayerManager
        )
    }
}
