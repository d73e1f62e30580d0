/*
 * Builds the app's main screen: a header, a filter bar, a body area that switches between several
 * station views, an optional mini player, and the language, bitrate and HTTPS dialogs. State is
 * collected from MainViewModel, RadioPlayerManager and HttpsManager as Compose state, so any
 * emission recomposes the screen. Filter choices (language and bitrate) live in local remembered
 * state and flow back into the view model through a LaunchedEffect that re-filters whenever they
 * or the selected genre change. The HTTPS effect watches the current station and the manager's
 * check result, and either switches the stream directly or raises a one-time prompt per station.
 */
package com.raltaro.radio

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * Composable entry point for the main screen. When onFilterChanged is supplied it replaces the
 * view model's playStationFromGenre for genre taps in every AllGenresScreen branch. When
 * onResetFilters is null, the filter bar's reset action does nothing. httpsManager has no default,
 * so callers must always pass one.
 */
@Composable
fun MainScreenContent(
    radioPlayerManager: RadioPlayerManager,
    onOpenSettings: () -> Unit,
    viewModel: MainViewModel = viewModel(),
    useRussianStrings: Boolean = false,
    onResetFilters: (() -> Unit)? = null,
    onFilterChanged: ((String, Int) -> Unit)? = null,
    showMemoryIndicator: Boolean = false,
    showMiniPlayer: Boolean = true,
    expandedPlayer: Boolean = false,
    deviceInfo: DeviceInfo = rememberDeviceInfo(),
    modifier: Modifier = Modifier,
    httpsManager: HttpsManager
) {
    val adaptedSizes = rememberAdaptedSizes()
    val groupedStationsByCountry by viewModel.groupedStationsByCountry.collectAsState()
    // Runs directly during composition, so the flag is pushed into the view model on every
    // recomposition rather than once.
    viewModel.setUseRussianStrings(useRussianStrings)
    val context = LocalContext.current
    val state by radioPlayerManager.state.collectAsState()
    val statusMessage by radioPlayerManager.statusMessage.collectAsState()
    val blacklistManager = radioPlayerManager.blacklistManager
    val playlistManager = radioPlayerManager.playlistManager
    // Counter passed to PlayerBar; its value carries no meaning beyond changing whenever the
    // current track changes.
    var playlistUpdateTrigger by remember { mutableStateOf(0) }
    var showFullPlayer by remember { mutableStateOf(false) }
    val timeUntilNextSwitch by radioPlayerManager.autoSwitchManager.timeUntilNextSwitch.collectAsState()
    val autoSwitchEnabled = state.settings.autoSwitchStations
    val httpsState by httpsManager.checkState.collectAsState()
    val autoSwitchHttps by httpsManager.autoSwitchHttps.collectAsState()

    var showHttpsDialog by remember { mutableStateOf(false) }
    // Holds the stationuuid of the station the HTTPS prompt was last raised for, so the prompt
    // appears once per station while auto switching is off.
    var dialogShownForStation by remember { mutableStateOf<String?>(null) }

    // LaunchedEffect also runs on first composition, so the counter goes from 0 to 1 right away
    // and then rises by one on each later change of currentTrack.
    LaunchedEffect(state.currentTrack) {
        playlistUpdateTrigger++
    }

    // Replaces the current station's stream with its HTTPS variant
    fun switchToHttps() {
        // Both guards make the call a silent no-op when nothing is playing or the check has
        // produced no HTTPS URL yet.
        val currentStation = state.currentStation ?: return
        val httpsUrl = httpsState.httpsUrl ?: return
        radioPlayerManager.switchStationUrl(currentStation, httpsUrl)
        // The notification is shown only after switchStationUrl has been called, so it appears
        // only when a station and an HTTPS URL were both present.
        httpsManager.showAutoSwitchNotification(context, useRussianStrings)
    }

    // Re-runs whenever the availability result, the checked station, the auto-switch preference or
    // the playing station changes. The guards below are applied in order, and each one ends the
    // effect early.
    LaunchedEffect(
        httpsState.isHttpsAvailable,
        httpsState.stationId,
        autoSwitchHttps,
        state.currentStation?.stationuuid
    ) {
        val currentStation = state.currentStation
        if (currentStation == null) return@LaunchedEffect
        // Drops a check result that belongs to a different station, for example a result that
        // arrives after the user has already moved to the next station.
        if (httpsState.stationId != currentStation.stationuuid) return@LaunchedEffect
        // Anything other than true, including a result that is not ready, stops here.
        if (httpsState.isHttpsAvailable != true) return@LaunchedEffect

        // A station whose URL already starts with https (in any letter case) needs nothing, so its
        // check state is reset and neither the switch nor the dialog happens.
        if (currentStation.url?.startsWith("https://", ignoreCase = true) == true) {
            httpsManager.resetCheckStateForStation(currentStation.stationuuid)
            return@LaunchedEffect
        }

        // With auto switching off, a station already prompted for is not prompted again. With auto
        // switching on, this guard is skipped, so the switch still happens.
        if (dialogShownForStation == currentStation.stationuuid && !autoSwitchHttps) return@LaunchedEffect

        if (autoSwitchHttps) {
            // Auto switching bypasses the dialog entirely and does not record
            // dialogShownForStation.
            switchToHttps()
            return@LaunchedEffect
        }
        // Manual path: raise the dialog and remember the station, so the guard above blocks a
        // repeat prompt for the same station.
        showHttpsDialog = true
        dialogShownForStation = currentStation.stationuuid
    }

    val stations by viewModel.stations.collectAsState()
    val stationsByGenre by viewModel.stationsByGenre.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val genres by viewModel.genres.collectAsState()
    val selectedGenre by viewModel.selectedGenre.collectAsState()

    val errorMessage by viewModel.errorMessage.collectAsState()

    val recentStations by viewModel.recentStations.collectAsState()

    var showSearch by remember { mutableStateOf(false) }
    var searchQuery by remember { mutableStateOf("") }
    var showLanguageDialog by remember { mutableStateOf(false) }
    var showBitrateDialog by remember { mutableStateOf(false) }
    var selectedLanguage by remember { mutableStateOf("all") }
    var selectedBitrate by remember { mutableStateOf(0) }
    var errorDismissed by remember { mutableStateOf(false) }
    // A new non-null error re-arms the error branch after the user has dismissed an earlier one.
    LaunchedEffect(errorMessage) {
        if (errorMessage != null) {
            errorDismissed = false
        }
    }
    var showClearDialog by remember { mutableStateOf(false) }
    var expandedGenres by remember { mutableStateOf<Set<String>>(emptySet()) }
    var showSubGenres by remember { mutableStateOf(false) }

    val subGenreViewMode by viewModel.subGenreViewMode.collectAsState()
    val favoriteSubGenres by viewModel.favoriteSubGenres.collectAsState()
    val allSubGenres by viewModel.allSubGenres.collectAsState()

    // Once loading finishes with a specific genre selected, this gives the player a navigation
    // playlist for that genre. Genres in GROUPED_GENRES take the stations of the first country
    // group that has any. Other genres take the stationsByGenre entry with the same name; for
    // example, "Jazz" uses the entry whose genre is "Jazz". Nothing is sent when the list comes
    // out empty. The lists are read when the effect starts and are not keys, so later changes to
    // them alone do not re-run this.
    LaunchedEffect(selectedGenre, isLoading) {
        if (selectedGenre != "All" && !isLoading) {
            val genreStations = if (GROUPED_GENRES.contains(selectedGenre)) {
                groupedStationsByCountry.firstOrNull { it.stations.isNotEmpty() }?.stations ?: emptyList()
            } else {
                stationsByGenre.firstOrNull { it.genre == selectedGenre }?.stations ?: emptyList()
            }
            if (genreStations.isNotEmpty()) {
                radioPlayerManager.setNavigationPlaylistFromApp(genreStations, selectedGenre)
            }
        }
    }

    val allLanguages = listOf(
        "English", "Russian", "German", "French", "Spanish", "Italian",
        "Portuguese", "Dutch", "Polish", "Turkish",
        "Arabic", "Chinese", "Japanese", "Korean", "Hindi"
    )
    // The list is sorted before "all" is prepended, so "all" always stays first, followed by the
    // languages in alphabetical order.
    val languages = listOf("all") + allLanguages.sorted()
    // 0 is also the initial selectedBitrate, so the dialog opens with the first entry selected.
    val bitrates = listOf(0, 32, 64, 96, 128, 192, 256, 320)

    // stringResource and painterResource are composable, so labels are resolved here during
    // composition and then captured by the non-composable click callbacks below.
    val searchHint = stringResource(R.string.search_hint)
    val settingsLabel = stringResource(R.string.settings)
    val deleteLabel = stringResource(R.string.delete)
    val doneLabel = stringResource(R.string.done)
    val cancelLabel = stringResource(R.string.cancel)
    val closeLabel = stringResource(R.string.close)
    val addToFavoritesLabel = stringResource(R.string.add_to_favorites)
    val removeFromFavoritesLabel = stringResource(R.string.remove_from_favorites)
    val loadingLabel = stringResource(R.string.loading)
    val noStationsLabel = stringResource(R.string.no_stations)
    val noStationsHintLabel = stringResource(R.string.no_stations_hint)
    val errorBackLabel = stringResource(R.string.error_back)
    val retryLabel = stringResource(R.string.retry)
    val languageSelectLabel = stringResource(R.string.language_select)
    val allLanguagesLabel = stringResource(R.string.all_languages)
    val allLabel = stringResource(R.string.all)
    val logoLabel = painterResource(R.drawable.ic_launcher)
    val historyClearedLabel = stringResource(R.string.history_cleared)
    val sortLabel = stringResource(R.string.sort)
    val paginationLoadedLabel = stringResource(R.string.pagination_loaded)
    val paginationTapToLoadLabel = stringResource(R.string.pagination_tap_load)
    val paginationAllLoadedLabel = stringResource(R.string.pagination_all_loaded)

    // Starts as true, rather than copying isLoading directly, so the progress bar is visible on
    // the first frame until the effect below copies the real value.
    var isLoadingData by remember { mutableStateOf(true) }
    LaunchedEffect(isLoading) {
        isLoadingData = isLoading
    }

    val storageManager = remember { StorageManager(context) }
    // Both remembers have no keys, so the memory check runs once while this composable stays in
    // composition. While it is true, the SideEffect clears the pagination cache after every
    // successful recomposition.
    val shouldClearCache = remember { storageManager.shouldClearCacheDueToMemory() }

    if (shouldClearCache) {
        SideEffect {
            viewModel.clearGenrePaginationCache()
        }
    }

    // The target is fixed at 0.12, so the value settles there and stays. The bar colour then uses
    // 0.12 × 0.75 = 0.09 alpha.
    val mainBackgroundAlpha by animateFloatAsState(
        targetValue = 0.12f,
        animationSpec = tween(durationMillis = 120, easing = FastOutSlowInEasing),
        label = "windowAlpha"
    )

    // Emitted before the Box, as a sibling in the caller's layout rather than inside the screen's
    // Box.
    if (isLoadingData) {
        LinearProgressIndicator(
            modifier = Modifier
                .fillMaxWidth()
                .height(adaptedSizes.dp(2)),
            color = AppColors.primary.copy(alpha = mainBackgroundAlpha * 0.75f),
            trackColor = Color.Transparent
        )
    }

    // Re-filters when language, bitrate or genre changes, but only once loading is done and genre
    // data exists. The pagination cache is cleared first. The "All" genre goes through
    // filterAllGenres; any other genre goes through filterByGenre with the current language and
    // bitrate.
    LaunchedEffect(selectedLanguage, selectedBitrate, selectedGenre) {
        if (!isLoading && stationsByGenre.isNotEmpty()) {
            viewModel.clearGenrePaginationCache()

            if (selectedGenre == "All") {
                viewModel.filterAllGenres(selectedLanguage, selectedBitrate)
            } else {
                viewModel.filterByGenre(selectedGenre, selectedLanguage, selectedBitrate, false)
            }
        }
    }

    // Keyed on Unit, so this runs once each time the screen enters composition. It loads only when
    // the view model holds no stations, so an existing list is reused.
    LaunchedEffect(Unit) {
        if (viewModel.stations.value.isEmpty()) {
            viewModel.loadStations()
        }
    }

    val genreTree by viewModel.genreTree.collectAsState()
    val mainGenres by viewModel.mainGenres.collectAsState()
    val selectedMainGenre by viewModel.selectedMainGenre.collectAsState()
    val selectedSubGenre by viewModel.selectedSubGenre.collectAsState()

    // Requests the genre tree once per entry into composition; genreTree, mainGenres and the
    // selected main/sub genre above are then fed into AllGenresScreen.
    LaunchedEffect(Unit) {
        viewModel.loadGenresTree()
    }

    LaunchedEffect(genreTree) {
        genreTree.isEmpty()
    }

    // The wave background is drawn first and fills the Box, so the column of header, filters, body
    // and player sits on top of it.
    Box(
        modifier = modifier
            .fillMaxSize()
            .statusBarsPadding()
            .systemBarsPadding()
    ) {
        // The background animation is driven only by the player's playing and buffering flags.
        WaveBackground(
            state.isPlaying,
            state.isBuffering,
            Modifier.fillMaxSize()
        )

        Column(modifier = Modifier.fillMaxSize()) {
            // SpaceBetween pushes the logo-and-title group to the start and the
            // memory-and-settings group to the end of the fixed-height header.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(adaptedSizes.dp(56))
                    .background(Color(0xFF1A1A2E).copy(alpha = 0.9f))
                    .padding(horizontal = adaptedSizes.dp(16)),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(adaptedSizes.dp(8)),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Image(
                        painter = painterResource(R.drawable.ic_launcher),
                        contentDescription = null,
                        modifier = Modifier.size(adaptedSizes.dp(32))
                    )
                    Text(
                        text = "PickFM",
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = adaptedSizes.sp(22),
                        fontWeight = FontWeight.Bold,
                        lineHeight = adaptedSizes.sp(22)
                    )
                }

                Row(
                    horizontalArrangement = Arrangement.spacedBy(adaptedSizes.dp(8)),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    if (showMemoryIndicator) {
                        // Computed once and remembered, so the reading does not refresh while the
                        // indicator stays shown. Only the first component of the memory state is
                        // used, and readings at or below 30 MB give an empty string. For example,
                        // 42.7f becomes "42MB" (toInt truncates), while 25f gives "".
                        val memoryUsage = remember {
                            val (usedMemoryMb) = storageManager.getMemoryState()
                            if (usedMemoryMb > 30f) "${usedMemoryMb.toInt()}MB" else ""
                        }
                        MemoryIndicator(
                            Modifier.align(Alignment.CenterVertically),
                            showMemoryIndicator,
                            memoryUsage
                        )
                    }

                    IconButton(onClick = onOpenSettings) {
                        Icon(
                            imageVector = Icons.Default.Settings,
                            contentDescription = settingsLabel,
                            tint = MaterialTheme.colorScheme.onSurface,
                            modifier = Modifier.size(adaptedSizes.dp(24))
                        )
                    }
                }
            }

            // Picking a genre filters immediately with the current language and bitrate. The
            // language and bitrate chips only open their dialogs, and reset is forwarded to the
            // optional callback.
            FilterBar(
                genres,
                selectedGenre,
                selectedLanguage,
                selectedBitrate,
                { genre -> viewModel.filterByGenre(genre, selectedLanguage, selectedBitrate, false) },
                { showLanguageDialog = true },
                { showBitrateDialog = true },
                { onResetFilters?.invoke() },
                useRussianStrings,
                adaptedSizes,
                deviceInfo,
                Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF1A1A2E).copy(alpha = 0.5f))
            )

            // weight(1f) makes the body take all the height left between the filter bar and the
            // mini player.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
            ) {
                // Drawn in the same Box as the body, so the banner overlays the content instead of
                // pushing it down; its close action clears the message in the player manager.
                if (statusMessage != null) {
                    StatusMessageBanner(
                        statusMessage!!,
                        { radioPlayerManager.clearStatusMessage() },
                        useRussianStrings,
                        adaptedSizes
                    )
                }

                // An error takes precedence over every other branch. errorDismissed is set to true
                // here and is cleared again when a new error message arrives, so later error
                // messages are shown by this branch.
                if (errorMessage != null && !errorDismissed) {
                    // Retry reloads the station list. Dismiss clears the error in the view model
                    // and also sets errorDismissed, which hides this branch and, further down, the
                    // empty state.
                    ErrorScreen(
                        errorMessage!!,
                        { viewModel.loadStations() },
                        {
                            viewModel.clearError()
                            errorDismissed = true
                        },
                        useRussianStrings,
                        adaptedSizes
                    )
                } else if (selectedMainGenre != null) {
                    // The branches are checked in order: error, a selected main genre from the
                    // tree, "All", a grouped genre, a flat station list, loading, and finally
                    // empty. A selected main genre therefore wins over whatever selectedGenre
                    // holds.
                    AllGenresScreen(
                        viewModel,
                        radioPlayerManager,
                        false,
                        { station -> radioPlayerManager.playStation(station) },
                        { genre, index ->
                            if (onFilterChanged != null) {
                                onFilterChanged(genre, index)
                            } else {
                                viewModel.playStationFromGenre(genre, index)
                            }
                        },
                        { genre -> viewModel.loadMoreStationsForGenre(genre) },
                        { viewModel.loadStations() },
                        useRussianStrings,
                        isLoading,
                        mainGenres,
                        genreTree,
                        selectedMainGenre,
                        selectedSubGenre,
                        { mainGenre -> viewModel.selectMainGenre(mainGenre) },
                        { mainGenre, subGenre -> viewModel.selectSubGenre(mainGenre, subGenre) },
                        viewModel.stations.value,
                        viewModel.getFullGenreList(),
                        subGenreViewMode,
                        { mode -> viewModel.setSubGenreViewMode(mode) },
                        { genre, page -> viewModel.loadGenrePage(genre, page) },
                        favoriteSubGenres,
                        { subGenre -> viewModel.toggleFavoriteSubGenre(subGenre) },
                        selectedGenre,
                        viewModel.isLoadingNewGenre.value
                    )
                } else if (selectedGenre == "All") {
                    // Makes one entry for every available genre. An entry that is missing, or that
                    // has no stations, is replaced by a fresh GenreStations with an empty list.
                    // For example, with available genres [Rock, Jazz] and only Rock holding 5
                    // stations, Rock is kept as is and Jazz gets the empty entry.
                    val allAvailableGenres = viewModel.getAllAvailableGenres()
                    val genreStations = viewModel.stationsByGenre.value
                    val allGenreStations = allAvailableGenres.map { genre ->
                        val existing = genreStations.find { it.genre == genre }
                        if (existing == null || existing.stations.isEmpty()) {
                            GenreStations(genre, emptyList(), true, 0, false)
                        } else {
                            existing
                        }
                    }
                    // Active genres first, then the rest
                    val activeGenres = viewModel.getActiveGenres()
                    // Matching ignores case, so an active "rock" marks the "Rock" entry. Both
                    // filters keep the order of the available genres.
                    val activeGenreStations = allGenreStations.filter { genreStation ->
                        activeGenres.any { it.equals(genreStation.genre, ignoreCase = true) }
                    }
                    val inactiveGenreStations = allGenreStations.filter { genreStation ->
                        activeGenres.none { it.equals(genreStation.genre, ignoreCase = true) }
                    }
                    val orderedGenreStations = activeGenreStations + inactiveGenreStations

                    // Unlike the other branches, this call passes only the leading arguments plus
                    // selectedCategory and showSkeleton by name, leaving the sub-genre view mode,
                    // paging and favourites parameters at their defaults.
                    AllGenresScreen(
                        viewModel,
                        radioPlayerManager,
                        false,
                        { station -> radioPlayerManager.playStation(station) },
                        { genre, index ->
                            if (onFilterChanged != null) {
                                onFilterChanged(genre, index)
                            } else {
                                viewModel.playStationFromGenre(genre, index)
                            }
                        },
                        { genre -> viewModel.loadMoreStationsForGenre(genre) },
                        { viewModel.loadStations() },
                        useRussianStrings,
                        isLoading,
                        mainGenres,
                        genreTree,
                        selectedMainGenre,
                        selectedSubGenre,
                        { mainGenre -> viewModel.selectMainGenre(mainGenre) },
                        { mainGenre, subGenre -> viewModel.selectSubGenre(mainGenre, subGenre) },
                        viewModel.stations.value,
                        viewModel.getFullGenreList(),
                        selectedCategory = selectedGenre,
                        showSkeleton = viewModel.isLoadingNewGenre.value
                    )
                } else if (GROUPED_GENRES.contains(selectedGenre) && stationsByGenre.isNotEmpty()) {
                    // Used for grouped genres only once stationsByGenre has data; until then this
                    // branch is skipped and a later branch is chosen. It is the only call here
                    // that passes true as the third argument.
                    AllGenresScreen(
                        viewModel,
                        radioPlayerManager,
                        true,
                        { station -> radioPlayerManager.playStation(station) },
                        { genre, index ->
                            if (onFilterChanged != null) {
                                onFilterChanged(genre, index)
                            } else {
                                viewModel.playStationFromGenre(genre, index)
                            }
                        },
                        { genre -> viewModel.loadMoreStationsForGenre(genre) },
                        { viewModel.loadStations() },
                        useRussianStrings,
                        isLoading,
                        mainGenres,
                        genreTree,
                        selectedMainGenre,
                        selectedSubGenre,
                        { mainGenre -> viewModel.selectMainGenre(mainGenre) },
                        { mainGenre, subGenre -> viewModel.selectSubGenre(mainGenre, subGenre) },
                        viewModel.stations.value,
                        viewModel.getFullGenreList(),
                        subGenreViewMode,
                        { mode -> viewModel.setSubGenreViewMode(mode) },
                        { genre, page -> viewModel.loadGenrePage(genre, page) },
                        favoriteSubGenres,
                        { subGenre -> viewModel.toggleFavoriteSubGenre(subGenre) },
                        selectedGenre,
                        viewModel.isLoadingNewGenre.value
                    )
                } else if (stations.isNotEmpty()) {
                    // Fallback flat list for a non-grouped specific genre; the list state is
                    // remembered so the scroll position survives recomposition.
                    val listState = rememberLazyListState()
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = listState,
                        contentPadding = PaddingValues(
                            horizontal = adaptedSizes.dp(16),
                            vertical = adaptedSizes.dp(16)
                        ),
                        verticalArrangement = Arrangement.spacedBy(adaptedSizes.dp(12))
                    ) {
                        // Each row starts playback of its own station directly through the player
                        // manager.
                        items(stations) { station ->
                            StationItem(
                                station,
                                { radioPlayerManager.playStation(station) },
                                useRussianStrings,
                                adaptedSizes
                            )
                        }
                        // Footer row that reports how many stations are loaded. With 50 stations
                        // and more available, it reads the loaded label, then "50.", then the
                        // tap-to-load label. Otherwise it shows the all-loaded label.
                        item {
                            val hasMore = viewModel.hasMoreStations(selectedGenre, selectedLanguage, selectedBitrate)
                            Text(
                                text = if (hasMore) {
                                    "$paginationLoadedLabel ${stations.size}. $paginationTapToLoadLabel"
                                } else {
                                    paginationAllLoadedLabel
                                },
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = adaptedSizes.sp(12),
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable(enabled = hasMore && !isLoading) {
                                        viewModel.loadMoreStations(selectedGenre, selectedLanguage, selectedBitrate)
                                    }
                            )
                        }
                    }
                } else if (isLoading) {
                    // Reached only when the station list is empty, so the loading screen never
                    // replaces stations already on screen.
                    AllGenresLoadingScreen(useRussianStrings, adaptedSizes)
                } else if (stations.isEmpty() && stationsByGenre.isEmpty() && !errorDismissed) {
                    // The empty state needs both lists empty and no dismissed error, so after
                    // dismissing an error the body stays blank rather than claiming there are no
                    // stations.
                    AllGenresEmptyState(useRussianStrings, adaptedSizes)
                }
            }

            // The mini player slides and fades in as soon as a current station exists. Whether the
            // full player is shown is held here and passed down with its setter.
            if (showMiniPlayer) {
                AnimatedVisibility(
                    visible = state.currentStation != null,
                    modifier = Modifier.background(Color.Transparent),
                    enter = slideInVertically() + fadeIn(),
                    exit = slideOutVertically() + fadeOut()
                ) {
                    PlayerBar(
                        radioPlayerManager,
                        state,
                        playlistUpdateTrigger,
                        showFullPlayer,
                        { showFullPlayer = it },
                        viewModel,
                        httpsManager,
                        useRussianStrings,
                        expandedPlayer,
                        deviceInfo
                    )
                }
            }
        }
    }

    // Always composed; the first argument controls whether it is visible. Choosing a language both
    // closes the dialog and changes selectedLanguage, which re-runs the filter effect.
    LanguageDialog(
        showLanguageDialog,
        languages,
        selectedLanguage,
        { showLanguageDialog = false },
        { language ->
            selectedLanguage = language
            showLanguageDialog = false
        },
        useRussianStrings,
        adaptedSizes
    )

    // Works the same way as the language dialog; a new bitrate re-runs the filter effect through
    // selectedBitrate.
    BitrateDialog(
        showBitrateDialog,
        bitrates,
        selectedBitrate,
        { showBitrateDialog = false },
        { bitrate ->
            selectedBitrate = bitrate
            showBitrateDialog = false
        },
        useRussianStrings,
        adaptedSizes
    )

    // Confirm closes the dialog and then switches the stream, while dismiss only closes it.
    // Toggling the preference clears dialogShownForStation. Turning auto switching on also changes
    // a key of the HTTPS effect, so the effect re-runs and switches the current station without
    // another prompt.
    if (showHttpsDialog) {
        HttpsSwitchDialog(
            {
                showHttpsDialog = false
                switchToHttps()
            },
            {
                showHttpsDialog = false
            },
            { enabled ->
                httpsManager.setAutoSwitchHttps(enabled)
                dialogShownForStation = null
            },
            autoSwitchHttps,
            useRussianStrings
        )
    }
}
