/*
 * Renders the genre browser: it reads grouped stations from the view model's by-country or
 * by-genre flow, pads them out in the "All" category, and then picks one of several screens. Those
 * screens are a skeleton, a loading or empty screen, a flat paginated station list for one
 * sub-genre, a list of sub-genre sections, or the top-level genre sections. The filtered list
 * comes from one remembered derived state keyed on the selection, view mode, favourites and a
 * content key. Reset requests raised by any section are held in local state until the confirmation
 * dialog drawn after the list clears them.
 */
package com.raltaro.radio

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

import com.raltaro.radio.data.RadioStation

@Composable
fun AllGenresScreen(
    viewModel: MainViewModel,
    radioPlayerManager: RadioPlayerManager,
    isCountryMode: Boolean = false,
    onStationClick: (RadioStation) -> Unit,
    onGenreClick: ((String, Int) -> Unit)? = null,
    onSubGenreSelect: (String) -> Unit = {},
    onBack: () -> Unit = {},
    useRussianStrings: Boolean = false,
    isLoading: Boolean = false,
    genres: List<String> = emptyList(),
    subGenres: Map<String, List<String>> = emptyMap(),
    selectedGenre: String? = null,
    selectedSubGenre: String? = null,
    onRenameGenre: (String) -> Unit = {},
    onRenameSubGenre: (String, String) -> Unit = { _, _ -> },
    subGenreStations: List<RadioStation> = emptyList(),
    genreOrder: List<String> = emptyList(),
    viewMode: MainViewModel.SubGenreViewMode = MainViewModel.SubGenreViewMode.ALL_SUBGENRES,
    onViewModeChange: (MainViewModel.SubGenreViewMode) -> Unit = {},
    onLoadMoreSubGenre: ((String, Int) -> Unit)? = null,
    favoriteGenres: List<String> = emptyList(),
    onFavoriteToggle: (String) -> Unit = {},
    selectedCategory: String? = null,
    showSkeleton: Boolean = false
) {
    val sizes = rememberAdaptedSizes()
    val info = rememberDeviceInfo()
    // The toggle picks which state flow feeds the whole screen, so every later count, filter and
    // key is computed from that one source.
    val genresData = if (isCountryMode) {
        viewModel.groupedStationsByCountry.collectAsState().value
    } else {
        viewModel.stationsByGenre.collectAsState().value
    }

    // Состояния для диалога сброса жанра
    var showResetDialog by remember { mutableStateOf(false) }
    // These three values hold one pending reset request; the dialog below needs resetGenre to be
    // non-null before it appears.
    var resetGenre by remember { mutableStateOf<String?>(null) }
    var resetSubGenre by remember { mutableStateOf<String?>(null) }
    var resetStationName by remember { mutableStateOf<String?>(null) }

    // Для категории "All" без выбранного жанра дополняем недостающие жанры пустыми заглушками
    val displayGenres = if (selectedCategory == "All" && selectedGenre == null && genresData.size < genreOrder.size) {
        // Output follows genreOrder exactly: genres missing from genreOrder are dropped, and an
        // existing entry with no stations is also replaced by an empty placeholder. For example,
        // five ordered genres with three loaded yield five entries, two of them placeholders.
        genreOrder.map { genre ->
            val existing = genresData.find { it.genre == genre }
            if (existing != null && existing.stations.isNotEmpty()) {
                existing
            } else {
                GenreStations(genre, emptyList(), true, 0, false)
            }
        }
    } else {
        genresData
    }

    // This assigns a value declared outside this function on every recomposition, using an empty
    // string when no category is set.
    genreIconStr = selectedCategory ?: ""

    val hasSelectedGenre by remember(selectedGenre) {
        derivedStateOf { selectedGenre != null }
    }
    val isNotAllGenre by remember(selectedGenre) {
        derivedStateOf { selectedGenre != "All" }
    }
    val isSubGenreView by remember(selectedGenre) {
        // Sub-genre view means a genre is selected and it is not "All"; selecting "All" keeps the
        // top-level layout.
        derivedStateOf { hasSelectedGenre && isNotAllGenre }
    }

    // Счётчик обновлений списка жанров
    var refreshTrigger by remember { mutableStateOf(0) }
    LaunchedEffect(displayGenres) {
        refreshTrigger++
    }

    // Ключ содержимого: число жанров, число станций и хеш списка
    val genresKey = remember(genresData) {
        "${genresData.size}_${genresData.sumOf { it.stations.size }}_${genresData.hashCode()}"
    }

    // 🔥 ПРОВЕРКА: ЕСТЬ ЛИ ПАМЯТЬ ДЛЯ ОТОБРАЖЕНИЯ ЭЛЕМЕНТОВ
    val context = LocalContext.current
    val storageManager = remember { StorageManager(context) }
    val memoryState = remember {
        val (available, isLow, isCritical) = storageManager.getMemoryState()
        MemoryStateForUI(available, isLow, isCritical)
    }

    // 🔥 Проверка пустоты
    val hasAnyStations = displayGenres.any { it.stations.isNotEmpty() } || subGenreStations.isNotEmpty()
    // An empty displayGenres does not count as a first load.
    val isFirstLoad = displayGenres.isNotEmpty() && displayGenres.all { it.isLoading && it.stations.isEmpty() }

    // 🔥 СКЕЛЕТОН ЗАГРУЗКА ЭКРАН
    if (showSkeleton || isFirstLoad || (displayGenres.isEmpty() && isLoading)) {
        SkeletonScreen(sizes)
        return
    }

    // With no stations anywhere, the loading flag alone decides between the spinner screen and the
    // empty screen.
    if (!hasAnyStations) {
        if (isLoading) {
            AllGenresLoadingScreen(useRussianStrings, sizes)
        } else {
            AllGenresEmptyState(useRussianStrings, sizes)
        }
        return
    }

    val showSubGenres = isSubGenreView
    // Every value read inside derivedStateOf is also listed as a remember key, so a change to any
    // of them rebuilds the filter.
    val uiDisplayGenres by remember(
        selectedGenre, displayGenres, subGenres, viewMode, favoriteGenres, genresKey, showSubGenres
    ) {
        derivedStateOf {
            when {
                // In sub-genre view, FAVORITES keeps only favourite names, and any other mode
                // keeps the names listed under the selected genre. A genre with no entry in
                // subGenres therefore filters to an empty list.
                !isSubGenreView -> displayGenres
                viewMode == MainViewModel.SubGenreViewMode.FAVORITES ->
                    displayGenres.filter { it.genre in favoriteGenres }
                else -> {
                    val names = selectedGenre?.let { subGenres[it] }.orEmpty()
                    displayGenres.filter { it.genre in names }
                }
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(Color.Transparent)
    ) {
        // The header also appears for "All", but it is hidden in LIST mode, where the paginated
        // list takes the whole screen.
        if (selectedGenre != null && viewMode != MainViewModel.SubGenreViewMode.LIST) {
            val genreDisplay = when {
                // Exactly two uppercase letters get a pin prefix, e.g. "DE" becomes "📍DE".
                // Anything else non-empty only has its first character capitalised, e.g. "rock"
                // becomes "Rock".
                selectedGenre.length == 2 && selectedGenre.all { it.isLetter() && it.isUpperCase() } -> {
                    "📍${selectedGenre.uppercase()}"
                }
                selectedGenre.isNotEmpty() -> selectedGenre.replaceFirstChar { it.uppercase() }
                else -> selectedGenre
            }
            SubGenreHeader(
                genreDisplay,
                viewMode,
                onViewModeChange,
                favoriteGenres.size,
                uiDisplayGenres.size,
                useRussianStrings,
                sizes
            )
        }

        when {
            isSubGenreView && viewMode == MainViewModel.SubGenreViewMode.LIST -> {
                // The load-more callback passes the number of stations already shown as the
                // offset. For example, 40 loaded stations request ("jazz", 40). When no callback
                // is supplied the request is silently skipped.
                val genre = selectedGenre ?: "Unknown"
                if (subGenreStations.isNotEmpty()) {
                    StationsListWithPagination(
                        subGenreStations,
                        onStationClick,
                        isLoading,
                        useRussianStrings,
                        { onLoadMoreSubGenre?.invoke(genre, subGenreStations.size) },
                        true,
                        sizes
                    )
                } else if (isLoading) {
                    AllGenresLoadingScreen(useRussianStrings, sizes)
                } else {
                    AllGenresEmptyState(useRussianStrings, sizes)
                }
            }
            isSubGenreView && (viewMode == MainViewModel.SubGenreViewMode.ALL_SUBGENRES ||
                    viewMode == MainViewModel.SubGenreViewMode.FAVORITES) -> {
                // In this branch the list holds sub-genre sections, and each section can toggle
                // its own favourite state.
                if (uiDisplayGenres.isNotEmpty()) {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(horizontal = sizes.dp(16), vertical = sizes.dp(16)),
                        verticalArrangement = Arrangement.spacedBy(sizes.dp(12))
                    ) {
                        // Prefixing the key with genresKey forces sections to be recreated after
                        // any data change. Keys must still be unique within the list, so duplicate
                        // genre names would clash.
                        items(uiDisplayGenres, key = { "${genresKey}_${it.genre}" }) { genreStations ->
                            GenreSection(
                                genre = genreStations,
                                parentGenre = selectedGenre,
                                isSubGenre = isSubGenreView,
                                isFavorite = genreStations.genre in favoriteGenres,
                                onFavoriteToggle = { onFavoriteToggle(genreStations.genre) },
                                viewModel = viewModel,
                                radioPlayerManager = radioPlayerManager,
                                isCountryMode = isCountryMode,
                                onGenreClick = onGenreClick,
                                selectedCategory = selectedCategory,
                                useRussianStrings = useRussianStrings,
                                sizes = sizes,
                                deviceInfo = info,
                                onResetClick = { genre, subGenre, stationName ->
                                    resetGenre = genre
                                    resetSubGenre = subGenre
                                    resetStationName = stationName
                                    showResetDialog = true
                                }
                            )
                        }
                    }
                } else if (isLoading) {
                    AllGenresLoadingScreen(useRussianStrings, sizes)
                } else {
                    AllGenresEmptyState(useRussianStrings, sizes)
                }
            }
            else -> {
                // Reached whenever the two branches above do not match, which includes the case
                // where no genre or "All" is selected.
                if (uiDisplayGenres.isNotEmpty()) {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(horizontal = sizes.dp(16), vertical = sizes.dp(16)),
                        verticalArrangement = Arrangement.spacedBy(sizes.dp(12))
                    ) {
                        // Here the key is the bare genre name, so each genre must appear at most
                        // once in displayGenres or LazyColumn rejects the duplicate key.
                        items(uiDisplayGenres, key = { it.genre }) { genreStations ->
                            GenreSection(
                                genre = genreStations,
                                parentGenre = selectedGenre,
                                viewModeState = viewMode,
                                viewModel = viewModel,
                                radioPlayerManager = radioPlayerManager,
                                isCountryMode = isCountryMode,
                                onGenreClick = onGenreClick,
                                selectedCategory = selectedCategory,
                                useRussianStrings = useRussianStrings,
                                sizes = sizes,
                                deviceInfo = info,
                                onResetClick = { genre, subGenre, stationName ->
                                    resetGenre = genre
                                    resetSubGenre = subGenre
                                    resetStationName = stationName
                                    showResetDialog = true
                                }
                            )
                        }
                    }
                } else if (subGenreStations.isNotEmpty()) {
                    // This fallback shows the flat station list when no genre section survives but
                    // sub-genre stations exist.
                    StationsList(subGenreStations, onStationClick, isLoading, useRussianStrings, sizes)
                } else {
                    AllGenresEmptyState(useRussianStrings, sizes)
                }
            }
        }
    }

    // 🔥 ДИАЛОГ ПОДТВЕРЖДЕНИЯ СБРОСА ЖАНРА
    if (showResetDialog && resetGenre != null) {
        // The non-null assertion relies on the resetGenre check in the surrounding condition,
        // which is made during the same composition.
        ResetConfirmDialog(
            resetGenre!!,
            resetSubGenre,
            resetStationName,
            {
                // Confirming calls the view model's reset for the stored genre and then clears all
                // four values. Dismissing clears them without resetting anything, so either choice
                // closes the dialog.
                resetGenre?.let { viewModel.resetGenre(it) }
                showResetDialog = false
                resetGenre = null
                resetSubGenre = null
                resetStationName = null
            },
            {
                showResetDialog = false
                resetGenre = null
                resetSubGenre = null
                resetStationName = null
            },
            useRussianStrings,
            sizes
        )
    }
}
