/*
 * Private helpers for the main screen: one-line getters and setters over caller-owned Compose
 * state holders, wrappers that forward actions to MainViewModel and RadioPlayerManager, and a
 * LazyListScope extension that lays out the station list. No state lives here; every value comes
 * from the State objects, the view model or the player manager passed in. Genre, filter and page
 * values read from state feed both the view model's filter calls and the pagination-cache key that
 * decides which footer ends the list.
 */
package com.raltaro.radio

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.raltaro.radio.data.RadioStation

/**
 * Reading value during composition subscribes that composition to the holder, and each setter's
 * write schedules recomposition of those readers.
 */
private fun getListPage(state: androidx.compose.runtime.MutableState<Int>) = state.value

private fun setListPage(state: androidx.compose.runtime.MutableState<Int>, value: Int) {
    state.value = value
}

private fun isSearchVisible(state: androidx.compose.runtime.MutableState<Boolean>) = state.value

private fun setSearchVisible(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isMenuOpen(state: androidx.compose.runtime.MutableState<Boolean>) = state.value

private fun setMenuOpen(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getSearchQuery(state: androidx.compose.runtime.MutableState<String>) = state.value

@Composable
private fun settingsIcon(useSettingsLabel: Boolean, label: String, sizes: AdaptedSizes) {
    Icon(
        imageVector = Icons.Default.Settings,
        contentDescription = if (useSettingsLabel) "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438" else label,
        modifier = Modifier.size(sizes.dp(24)),
        tint = MaterialTheme.colorScheme.onSurface
    )
}

private fun switchToHttps(
    manager: RadioPlayerManager,
    httpsManager: HttpsManager,
    context: Context,
    useLiteralMessage: Boolean,
    httpsState: State<HttpsManager.HttpsCheckState>,
    playerState: State<RadioPlayerState>,
) {
    // Does nothing unless both an HTTPS URL has been found and a station is currently playing;
    // either being null skips the replay and the toast.
    val httpsUrl = httpsState.value.httpsUrl
    val currentStation = playerState.value.currentStation
    if (httpsUrl != null && currentStation != null) {
        // Both url and url_resolved are replaced, so whichever field the player reads gets the
        // HTTPS address.
        manager.playStation(
            currentStation.copy(
                url = httpsUrl,
                url_resolved = httpsUrl
            )
        )
        // copy only changes the URL fields, so stationuuid is still the id of the station that was
        // checked, and the check state is cleared for that station after playback restarts.
        httpsManager.resetCheckStateForStation(currentStation.stationuuid)
        // With useLiteralMessage the hard-coded text is shown; otherwise the localized
        // R.string.https_switched resource is used.
        val message = if (useLiteralMessage) {
            "🔒 Переключено на HTTPS"
        } else {
            context.getString(R.string.https_switched)
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}

private fun isSheetOpen(state: androidx.compose.runtime.MutableState<Boolean>) = state.value

private fun setSheetOpen(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getGenreFilter(state: androidx.compose.runtime.MutableState<String>) = state.value

private fun isDialogOpen(state: androidx.compose.runtime.MutableState<Boolean>) = state.value

private fun setDialogOpen(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isHttpsPromptShown(state: androidx.compose.runtime.MutableState<Boolean>) = state.value

private fun setHttpsPromptShown(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getSelectedGenre(state: androidx.compose.runtime.MutableState<String>) = state.value

private fun getGenrePage(state: androidx.compose.runtime.MutableState<Int>) = state.value

private fun setGenrePage(state: androidx.compose.runtime.MutableState<Int>, value: Int) {
    state.value = value
}

private fun isLoadingMore(state: androidx.compose.runtime.MutableState<Boolean>) = state.value

private fun setLoadingMore(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isFilterOpen(state: androidx.compose.runtime.MutableState<Boolean>) = state.value

private fun setFilterOpen(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getFavoriteSubGenres(
    state: androidx.compose.runtime.MutableState<Set<String>>,
): Set<String> = state.value

private fun isGenreListOpen(state: androidx.compose.runtime.MutableState<Boolean>) = state.value

private fun setGenreListOpen(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isSubGenreOpen(state: androidx.compose.runtime.MutableState<Boolean>) = state.value

private fun setSubGenreOpen(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun clearGenreCache(viewModel: MainViewModel) {
    viewModel.clearGenrePaginationCache()
}

private fun onGenreSelected(
    viewModel: MainViewModel,
    filterState: MutableState<String>,
    pageState: MutableState<Int>,
    genre: String,
) {
    // Two upper-case letters are treated as a country code
    val isCountry = genre.length == 2 && genre.all { it.isLetter() && it.isUpperCase() }
    // Branch order: "All", then a country code, then any other genre. For example "US" goes to
    // filterByCountry("US", filter, page), "us" fails the upper-case test and goes to
    // filterByGenre, and "Rock" also goes to filterByGenre. Only the country branch passes the
    // genre to selectMainGenre; the others pass null. Every branch passes the current filterState
    // and pageState values.
    if (genre == "All") {
        viewModel.setSelectedGenre(genre)
        viewModel.selectMainGenre(null)
        viewModel.filterAllGenres(getSelectedGenre(filterState), getGenrePage(pageState))
    } else if (isCountry) {
        viewModel.setSelectedGenre(genre)
        viewModel.selectMainGenre(genre)
        viewModel.filterByCountry(genre, getSelectedGenre(filterState), getGenrePage(pageState))
    } else {
        viewModel.setSelectedGenre(genre)
        viewModel.selectMainGenre(null)
        viewModel.filterByGenre(genre, getSelectedGenre(filterState), getGenrePage(pageState))
    }
}

/**
 * A null action is a no-op, so optional callbacks can be passed straight through.
 */
private fun invokeIfPresent(action: (() -> Unit)?) {
    action?.invoke()
}

private fun openDialog(state: MutableState<Boolean>) {
    setDialogOpen(state, true)
}

private fun showHttpsPrompt(state: MutableState<Boolean>) {
    setHttpsPromptShown(state, true)
}

private fun clearStatusMessage(manager: RadioPlayerManager) {
    manager.clearStatusMessage()
}

private fun retryTopStations(viewModel: MainViewModel) {
    // The error is cleared before the reload starts, so the old error is gone while top stations
    // load again.
    viewModel.clearError()
    viewModel.loadTopStations()
}

private fun resetToAll(viewModel: MainViewModel, loadingState: MutableState<Boolean>) {
    viewModel.resetToAll()
    // The local loading-more flag is set to false after the view model reset, so a load-more that
    // was pending before the reset does not keep showing as in progress.
    setLoadingMore(loadingState, false)
}

private fun playStation(manager: RadioPlayerManager, station: RadioStation) {
    manager.playStation(station)
}

private fun loadMoreForGenre(
    loadMore: ((String, Int) -> Unit)?,
    viewModel: MainViewModel,
    genre: String,
    page: Int,
) {
    // A caller-supplied loadMore takes precedence; the view model's own genre loader runs only
    // when no callback is given.
    if (loadMore != null) {
        loadMore(genre, page)
    } else {
        viewModel.loadMoreStationsForGenre(genre, page)
    }
}

private fun loadMoreForListMode(viewModel: MainViewModel, genre: String, page: Int) {
    viewModel.loadMoreStationsForListMode(genre, page)
}

private fun resetGenre(viewModel: MainViewModel, genre: String) {
    viewModel.resetGenre(genre)
}

private fun selectMainGenre(viewModel: MainViewModel, genre: String) {
    viewModel.selectMainGenre(genre)
}

private fun loadSubGenre(viewModel: MainViewModel, mainGenre: String, subGenre: String) {
    viewModel.loadSubGenreStations(mainGenre, subGenre)
}

private fun setSubGenreViewMode(viewModel: MainViewModel, mode: MainViewModel.SubGenreViewMode) {
    viewModel.setSubGenreViewMode(mode)
}

private fun toggleFavoriteSubGenre(viewModel: MainViewModel, subGenre: String) {
    viewModel.toggleFavoriteSubGenre(subGenre)
}

private fun LazyListScope.stationListItems(
    viewModel: MainViewModel,
    stationsState: State<List<RadioStation>>,
    manager: RadioPlayerManager,
    sizes: AdaptedSizes,
    genreState: State<String>,
    filterState: MutableState<String>,
    pageState: MutableState<Int>,
    listState: LazyListState,
    loadingState: State<Boolean>,
    useSettingsLabel: Boolean,
    label: String,
    retryLabel: String,
    endOfListLabel: String,
) {
    val stations = stationsState.value
    // Each station becomes a StationCard whose click plays that station through the manager.
    itemsIndexed(stations, key = ::stationItemKey) { _, station ->
        StationCard(
            station = station,
            sizes = sizes,
            onClick = { manager.playStation(station) }
        )
    }
    val genre = genreState.value
    // Two upper-case letters are treated as a country code
    val prefix = if (genre.length == 2 && genre.all { it.isLetter() && it.isUpperCase() }) "country" else "genre"
    val filter = getSelectedGenre(filterState)
    val page = getGenrePage(pageState)
    // For example, genre "DE", filter "pop" and page 2 give "country_DE_pop_2", while genre "Jazz"
    // gives "genre_Jazz_pop_2". The lookup only finds entries stored under exactly this format.
    val cacheKey = "${prefix}_${genre}_${filter}_$page"
    val paginationState = viewModel.genrePaginationCache[cacheKey]
    // With no cache entry, hasMore is false and the total is 0, so the list ends as if all pages
    // were loaded.
    val hasMore = paginationState?.hasMore ?: false
    val totalStations = paginationState?.totalStations ?: 0
    // At most one footer is added. LoadMoreFooter appears while more pages exist. EndOfListFooter
    // appears only for a non-empty list that is not loading, so an empty or still-loading list
    // gets no footer.
    if (hasMore) {
        item {
            LoadMoreFooter(
                listState, genreState, viewModel, sizes, stationsState, loadingState,
                useSettingsLabel, totalStations, label, retryLabel
            )
        }
    } else if (stationsState.value.isNotEmpty() && !loadingState.value) {
        item {
            EndOfListFooter(useSettingsLabel, endOfListLabel, sizes, stationsState)
        }
    }
}

/**
 * The key matches the (index, item) shape itemsIndexed expects. Appending the index keeps keys
 * unique even if two stations share a uuid, because lazy lists reject duplicate keys. For example,
 * uuid "abc" at index 3 gives "abc_3". Inserting an item above shifts the keys of every item after
 * it.
 */
private fun stationItemKey(index: Int, station: RadioStation): Any = "${station.stationuuid}_$index"
