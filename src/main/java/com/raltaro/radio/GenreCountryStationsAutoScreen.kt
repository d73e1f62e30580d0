/*
 * Shows the radio stations of one country and genre on a car app screen as a paged list or grid.
 * It fetches further pages from the server API when the user pages past what is already loaded.
 * The paging state lives in allStations, currentPage, hasMore and totalStations. A companion cache
 * keyed by country code and genre keeps that state, so a later instance of this screen can resume
 * where an earlier one stopped. onGetTemplate cuts out the current page and builds either
 * template. Taps play a station or push PlayerAutoScreen, and both first reset the navigation
 * playlist to the full loaded list. A main-thread coroutine watches player state to redraw, and
 * station icons load in the background into a shared cache, followed by one delayed redraw.
 */
package com.raltaro.radio

import android.graphics.Bitmap
import android.graphics.Canvas

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.ActionStrip
import androidx.car.app.model.CarIcon
import androidx.car.app.model.GridItem
import androidx.car.app.model.GridTemplate
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import coil.ImageLoader
import coil.request.ImageRequest

import com.raltaro.radio.data.RadioStation

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * Радиостанции в стране с определенным жанром
 * Поддерживает List и Grid вид
 */
class GenreCountryStationsAutoScreen(
    carContext: CarContext,
    private val radioPlayerManager: RadioPlayerManager,
    private val genre: String,
    private val countryCode: String,
    private val countryName: String,
    private val flagEmoji: String,
    private val stations: List<RadioStation>,
    private val useRussianStrings: Boolean = false
) : Screen(carContext) {

    /**
     * Holds every loaded station, not only the visible page. It starts as the constructor list,
     * grows as fetched pages are appended, or is replaced by a longer cached list.
     */
    private var allStations: List<RadioStation> = stations
    /**
     * Zero-based page index: page n covers indices n*PAGE_SIZE up to (n+1)*PAGE_SIZE, so page 2
     * shows stations 40 to 59.
     */
    private var currentPage = 0
    private val PAGE_SIZE = 20
    /**
     * True only while loadNextPage has a fetch running; the finally block resets it.
     */
    private var isLoading = false
    /**
     * Whether the server may still have stations beyond allStations; loadNextPage makes no request
     * once this is false.
     */
    private var hasMore = false
    /**
     * Total reported by the server, or the loaded count when none is known; the footer derives its
     * page count from it.
     */
    private var totalStations = 0
    /**
     * SupervisorJob keeps one failed child, such as an icon load, from cancelling the state
     * observer or other jobs. The Main dispatcher keeps field updates and invalidate on the main
     * thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val storageManager by lazy { radioPlayerManager.storageManager }
    /**
     * True means ListTemplate, false means GridTemplate; init restores it from storage.
     */
    private var isListView = true
    /**
     * The player-state collector; it is null while the screen is stopped.
     */
    private var stateObserveJob: Job? = null
    /**
     * The pending delayed redraw after icon loads; it is replaced on every schedule, so a burst of
     * loads collapses into one redraw.
     */
    private var iconRefreshJob: Job? = null

    companion object {
        /**
         * Shared by all instances of this screen and keyed by stationuuid, so an icon loaded once
         * is reused when the screen is built again.
         */
        private val iconCache = mutableMapOf<String, CarIcon>()

        /**
         * Snapshot of one country/genre paging state, written after each fetch that adds stations.
         */
        data class CountryCacheData(
            val stations: List<RadioStation>,
            val totalStations: Int,
            val currentPage: Int,
            val hasMore: Boolean
        )

        /**
         * Keyed by "<countryCode>_<genre>", the same key that init and loadNextPage build.
         */
        val countryStationsCache = mutableMapOf<String, CountryCacheData>()
    }

    init {
        isListView = storageManager.getCountryStationsViewMode()
        val cacheKey = "${countryCode}_$genre"

        val cached = countryStationsCache[cacheKey]
        // The cache is used only when it holds more than the caller passed. For example, if the
        // caller passes 20 stations and the cache holds 60 with currentPage 2, the screen reopens
        // on its third page with the cached hasMore.
        if (cached != null && cached.stations.size > allStations.size) {
            allStations = cached.stations
            totalStations = cached.totalStations
            currentPage = cached.currentPage
            hasMore = cached.hasMore
        } else {
            // Without a larger cache, a full first page counts as a sign that more may exist: 20
            // stations gives hasMore true, 7 gives false.
            hasMore = allStations.size >= PAGE_SIZE
            totalStations = allStations.size
        }

        // Плейлист навигации из станций этого экрана
        if (allStations.isNotEmpty()) {
            // Makes next/previous in the player walk through this screen's stations, even before
            // any station is tapped.
            radioPlayerManager.setNavigationPlaylistFromAuto(
                stations = allStations,
                source = com.raltaro.radio.NavigationPlaylistManager.PlaylistSource.GENRE,
                sourceLabel = "$flagEmoji $countryName · $genre"
            )
        }

        // Реагируем на изменения состояния воспроизведения
        stateObserveJob = observeState()

        // Останавливаем наблюдение за состоянием при остановке экрана
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            // Restarts observation after onStop cancelled it. The null check avoids a second
            // collector on the first start, because init has already launched one.
            override fun onStart(owner: LifecycleOwner) {
                if (stateObserveJob == null) {
                    stateObserveJob = observeState()
                }
            }

            // Stops redraws while the screen is not visible; onStart launches a fresh collector.
            override fun onStop(owner: LifecycleOwner) {
                stateObserveJob?.cancel()
                stateObserveJob = null
            }

            // Cancelling the scope also ends any running page fetch, icon loads and the pending
            // icon refresh.
            override fun onDestroy(owner: LifecycleOwner) {
                scope.cancel()
            }
        })
    }

    /**
     * Reduces each state to the pair (current uuid, playing flag), so distinctUntilChanged only
     * lets through changes that alter the markers. A StateFlow gives its current value on collect,
     * so each start triggers one invalidate.
     */
    private fun observeState(): Job = scope.launch {
        radioPlayerManager.state
            .map { it.currentStation?.stationuuid to it.isPlaying }
            .distinctUntilChanged()
            .collect {
                invalidate()
            }
    }

    /**
     * Re-reads player state and favorites on every call, so markers match the moment of drawing.
     */
    override fun onGetTemplate(): Template {
        val state = radioPlayerManager.state.value
        val currentStationUuid = state.currentStation?.stationuuid
        val favorites = radioPlayerManager.favoritesManager.getFavorites().map { it.stationuuid }.toSet()

        // For example, with 45 stations and currentPage 2, start is 40 and end is 45, so 5
        // stations show. A start at or past the end gives an empty page and the "no stations"
        // item.
        val start = currentPage * PAGE_SIZE
        val end = kotlin.math.min(start + PAGE_SIZE, allStations.size)
        val pageStations = if (start < allStations.size) allStations.subList(start, end) else emptyList()

        return if (isListView) {
            createListTemplate(pageStations, currentStationUuid, favorites)
        } else {
            createGridTemplate(pageStations, currentStationUuid, favorites)
        }
    }

    /**
     * Playback starts only when the station has a URL and is not already current, so opening
     * details of the playing station does not restart its stream. The playlist and the pushed
     * player screen both get the full loaded list.
     */
    private fun openPlayerScreen(station: RadioStation) {
        val url = station.url
        val state = radioPlayerManager.state.value
        if (!url.isNullOrBlank() && state.currentStation?.stationuuid != station.stationuuid) {
            radioPlayerManager.playStation(station)
        }
        val s = allStations
        radioPlayerManager.setNavigationPlaylistFromAuto(
            stations = s,
            source = com.raltaro.radio.NavigationPlaylistManager.PlaylistSource.GENRE,
            sourceLabel = "$flagEmoji $countryName · $genre"
        )
        screenManager.push(
            com.raltaro.radio.PlayerAutoScreen(carContext, radioPlayerManager, "$flagEmoji $countryName · $genre", s, useRussianStrings)
        )
    }

    /**
     * Each row plays its station in place when tapped, and its info action opens the player screen
     * instead.
     */
    private fun createListTemplate(
        pageStations: List<RadioStation>,
        currentUuid: String?,
        favorites: Set<String?>
    ): Template {
        val list = ItemList.Builder()
        val navState = radioPlayerManager.getNavigationPlaylistState()
        // The navigation playlist's index is a second source for marking the playing row.
        val currentIndex = navState.currentIndex

        if (pageStations.isEmpty()) {
            list.addItem(
                Row.Builder()
                    .setTitle(if (useRussianStrings) "Нет станций" else carContext.getString(R.string.no_stations_short))
                    .addText(if (useRussianStrings) "В этом жанре нет станций из $countryName" else carContext.getString(R.string.no_stations_in_genre_from_country, countryName))
                    .build()
            )
        } else {
            pageStations.forEachIndexed { index, station ->
                val stationName = station.name?.takeIf { it.isNotBlank() } ?: (if (useRussianStrings) "Станция" else carContext.getString(R.string.unknown_station))
                val stationUuid = station.stationuuid
                // A row counts as playing if it matches the player's current uuid or the
                // playlist's current entry. The index is bounds-checked first, so an index outside
                // the list is ignored.
                val isPlaying = currentUuid == stationUuid || (
                    currentIndex >= 0 && currentIndex < navState.stations.size &&
                    navState.stations[currentIndex].stationuuid == stationUuid
                )
                val isFavorite = favorites.contains(stationUuid)

                val icon = getStationIcon(station)
                // The playing marker wins over the favorite marker. The title is cut to 40
                // characters after the prefix is added.
                val displayTitle = when {
                    isPlaying -> "▶ $stationName"
                    isFavorite -> "⭐ $stationName"
                    else -> stationName
                }.take(40)

                list.addItem(
                    Row.Builder()
                        .setTitle(displayTitle)
                        .addText(if (isPlaying) if (useRussianStrings) "Сейчас играет" else carContext.getString(R.string.now_playing) else "")
                        .setImage(icon, Row.IMAGE_TYPE_SMALL)
                        .setOnClickListener {
                            // Stations without a URL do nothing when tapped.
                            val stationUrl = station.url
                            if (!stationUrl.isNullOrBlank()) {
                                // The playlist is reset before playing, so player navigation
                                // refers to every loaded station of this screen.
                                radioPlayerManager.setNavigationPlaylistFromAuto(
                                    stations = allStations,
                                    source = com.raltaro.radio.NavigationPlaylistManager.PlaylistSource.GENRE,
                                    sourceLabel = "$flagEmoji $countryName · $genre"
                                )
                                radioPlayerManager.playStation(station)
                                // Redraws at once, so the markers move without waiting for the
                                // state flow.
                                invalidate()
                            }
                        }
                        .addAction(
                            Action.Builder()
                                .setIcon(
                                    CarIcon.Builder(
                                        IconCompat.createWithResource(
                                            carContext,
                                            android.R.drawable.ic_menu_info_details
                                        )
                                    ).build()
                                )
                                .setOnClickListener { openPlayerScreen(station) }
                                .build()
                        )
                        .build()
                )
            }
        }

        // Paging and total items always follow the station items.
        addPaginationButtons(list, true)

        return ListTemplate.Builder()
            .setTitle(if (useRussianStrings) "$flagEmoji $countryName · $genre" else "$flagEmoji $countryName · $genre")
            .setHeaderAction(Action.BACK)
            .setActionStrip(createViewModeActionStrip())
            .setSingleList(list.build())
            .build()
    }

    /**
     * Grid counterpart of createListTemplate, using the same marker and tap rules. Items have
     * large images and no info action, so a tap only plays.
     */
    private fun createGridTemplate(
        pageStations: List<RadioStation>,
        currentUuid: String?,
        favorites: Set<String?>
    ): Template {
        val list = ItemList.Builder()
        val navState = radioPlayerManager.getNavigationPlaylistState()
        val currentIndex = navState.currentIndex

        if (pageStations.isEmpty()) {
            list.addItem(
                GridItem.Builder()
                    .setTitle(if (useRussianStrings) "Нет станций" else carContext.getString(R.string.no_stations_short))
                    .setText(if (useRussianStrings) "В этом жанре нет станций из $countryName" else carContext.getString(R.string.no_stations_in_genre_from_country, countryName))
                    .setImage(fallbackIcon(), GridItem.IMAGE_TYPE_ICON)
                    .build()
            )
        } else {
            pageStations.forEach { station ->
                val stationName = station.name?.takeIf { it.isNotBlank() } ?: (if (useRussianStrings) "Станция" else carContext.getString(R.string.unknown_station))
                val stationUuid = station.stationuuid
                val isPlaying = currentUuid == stationUuid || (
                    currentIndex >= 0 && currentIndex < navState.stations.size &&
                    navState.stations[currentIndex].stationuuid == stationUuid
                )
                val isFavorite = favorites.contains(stationUuid)

                val icon = getStationIcon(station)
                val displayTitle = when {
                    isPlaying -> "▶ $stationName"
                    isFavorite -> "⭐ $stationName"
                    else -> stationName
                }.take(40)

                list.addItem(
                    GridItem.Builder()
                        .setTitle(displayTitle)
                        .setText(if (isPlaying) if (useRussianStrings) "Сейчас играет" else carContext.getString(R.string.now_playing) else "")
                        .setImage(icon, GridItem.IMAGE_TYPE_LARGE)
                        .setOnClickListener {
                            val stationUrl = station.url
                            if (!stationUrl.isNullOrBlank()) {
                                radioPlayerManager.setNavigationPlaylistFromAuto(
                                    stations = allStations,
                                    source = com.raltaro.radio.NavigationPlaylistManager.PlaylistSource.GENRE,
                                    sourceLabel = "$flagEmoji $countryName · $genre"
                                )
                                radioPlayerManager.playStation(station)
                                invalidate()
                            }
                        }
                        .build()
                )
            }
        }

        // Footer items use icon-sized images in the grid.
        addPaginationButtons(list, false)

        return GridTemplate.Builder()
            .setTitle(if (useRussianStrings) "$flagEmoji $countryName · $genre" else "$flagEmoji $countryName · $genre")
            .setHeaderAction(Action.BACK)
            .setActionStrip(createViewModeActionStrip())
            .setSingleList(list.build())
            .build()
    }

    /**
     * The icon shows the mode the toggle switches to: gallery while in list view, agenda while in
     * grid view.
     */
    private fun createViewModeActionStrip(): ActionStrip {
        val icon = if (isListView) android.R.drawable.ic_menu_gallery else android.R.drawable.ic_menu_agenda
        return ActionStrip.Builder()
            .addAction(
                Action.Builder()
                    .setIcon(
                        CarIcon.Builder(
                            IconCompat.createWithResource(
                                carContext, icon
                            )
                        ).build()
                    )
                    .setOnClickListener { toggleViewMode() }
                    .build()
            )
            .build()
    }

    private fun addPaginationButtons(listBuilder: ItemList.Builder, isList: Boolean) {
        // Next is shown if loaded stations extend past the current page or the server may have
        // more. For example, 45 loaded on page index 1 gives 45 > 40, so Next appears.
        if (allStations.size > (currentPage + 1) * PAGE_SIZE || hasMore) {
            if (isList) {
                listBuilder.addItem(
                    Row.Builder()
                        .setTitle(if (useRussianStrings) "➡️ Следующие" else carContext.getString(R.string.next))
                        .addText(if (useRussianStrings) "Загрузить еще $PAGE_SIZE станций" else carContext.getString(R.string.load_more_stations, PAGE_SIZE))
                        .setImage(fallbackIcon(), Row.IMAGE_TYPE_SMALL)
                        .setOnClickListener { loadNextPage() }
                        .build()
                )
            } else {
                listBuilder.addItem(
                    GridItem.Builder()
                        .setTitle(if (useRussianStrings) "➡️ Следующие" else carContext.getString(R.string.next))
                        .setText(if (useRussianStrings) "Загрузить еще $PAGE_SIZE станций" else carContext.getString(R.string.load_more_stations, PAGE_SIZE))
                        .setImage(fallbackIcon(), GridItem.IMAGE_TYPE_ICON)
                        .setOnClickListener { loadNextPage() }
                        .build()
                )
            }
        }
        // Previous appears on every page after the first.
        if (currentPage > 0) {
            if (isList) {
                listBuilder.addItem(
                    Row.Builder()
                        .setTitle(if (useRussianStrings) "⬅️ Предыдущие" else carContext.getString(R.string.previous))
                        .addText(if (useRussianStrings) "Вернуться к предыдущим станциям" else carContext.getString(R.string.return_to_previous_stations))
                        .setImage(fallbackIcon(), Row.IMAGE_TYPE_SMALL)
                        .setOnClickListener { loadPreviousPage() }
                        .build()
                )
            } else {
                listBuilder.addItem(
                    GridItem.Builder()
                        .setTitle(if (useRussianStrings) "⬅️ Предыдущие" else carContext.getString(R.string.previous))
                        .setText(if (useRussianStrings) "Вернуться к предыдущим станциям" else carContext.getString(R.string.return_to_previous_stations))
                        .setImage(fallbackIcon(), GridItem.IMAGE_TYPE_ICON)
                        .setOnClickListener { loadPreviousPage() }
                        .build()
                )
            }
        }
        // Ceiling division for the page count: 45 stations gives (45 + 19) / 20 = 3 pages. A total
        // of zero still shows "page 1 of 1".
        val displayTotal = if (totalStations > 0) totalStations else allStations.size
        val totalPages = if (displayTotal > 0) (displayTotal + PAGE_SIZE - 1) / PAGE_SIZE else 1
        val currentPageNum = currentPage + 1

        if (isList) {
            listBuilder.addItem(
                Row.Builder()
                    .setTitle(if (useRussianStrings) "📊 Всего станций: $displayTotal" else carContext.getString(R.string.total_stations, displayTotal))
                    .addText(if (useRussianStrings) "Страница $currentPageNum из $totalPages" else carContext.getString(R.string.page_of, currentPageNum, totalPages))
                    .setImage(fallbackIcon(), Row.IMAGE_TYPE_SMALL)
                    .build()
            )
        } else {
            listBuilder.addItem(
                GridItem.Builder()
                    .setTitle(if (useRussianStrings) "📊 Всего станций: $displayTotal" else carContext.getString(R.string.total_stations, displayTotal))
                    .setText(if (useRussianStrings) "Страница $currentPageNum из $totalPages" else carContext.getString(R.string.page_of, currentPageNum, totalPages))
                    .setImage(fallbackIcon(), GridItem.IMAGE_TYPE_ICON)
                    .build()
            )
        }
    }

    /**
     * The mode is saved, so this screen opens in the same mode next time and init restores it.
     */
    private fun toggleViewMode() {
        isListView = !isListView
        storageManager.saveCountryStationsViewMode(isListView)
        invalidate()
    }

    private fun loadNextPage() {
        // This blocks a second tap while a request is running.
        if (isLoading) return

        // For example, on page index 1 requiredSize is 40. With 45 stations loaded, page 2 comes
        // from memory with no request. With exactly 40, a fetch is needed.
        val nextPage = currentPage + 1
        val requiredSize = nextPage * PAGE_SIZE
        // Pages already loaded locally are shown without a request.
        if (allStations.size > requiredSize) {
            currentPage = nextPage
            invalidate()
            return
        }
        // Paging stops once the list is known to be exhausted.
        if (!hasMore) return
        // The cache may hold more than this instance if another instance of the same country and
        // genre paged further.
        val cacheKey = "${countryCode}_$genre"
        val cached = countryStationsCache[cacheKey]
        if (cached != null && cached.stations.size > requiredSize) {
            currentPage = nextPage
            allStations = cached.stations
            totalStations = cached.totalStations
            hasMore = cached.hasMore
            invalidate()
            return
        }

        // Set before launch, so a tap during the fetch returns at the first check.
        isLoading = true
        scope.launch {
            try {
                // The offset equals requiredSize, so it asks for stations starting right after the
                // loaded ones.
                val offset = nextPage * PAGE_SIZE
                // The network call runs on IO, and the results are applied back on Main.
                val result = withContext(Dispatchers.IO) {
                    val api = MyServerApi(carContext.applicationContext)
                    api.getStationsByCountryAndGenreFull(countryCode, genre, offset, PAGE_SIZE)
                }
                if (result != null) {
                    val newStations = result.stations ?: emptyList()
                    if (newStations.isEmpty()) {
                        hasMore = false
                    } else {
                        // Drops stations already loaded, by uuid. If every returned station is a
                        // duplicate, hasMore turns false and paging stops.
                        val existingUuids = allStations.map { it.stationuuid }.toSet()
                        val uniqueNew = newStations.filter { it.stationuuid !in existingUuids }
                        if (uniqueNew.isNotEmpty()) {
                            allStations = allStations + uniqueNew
                            // The server total is kept only when positive. Otherwise the loaded
                            // count stands in as the total.
                            totalStations = if (result.total > 0) result.total else allStations.size
                            // A full page of results keeps paging open even when the server
                            // reports no more.
                            hasMore = result.hasMore || newStations.size == PAGE_SIZE
                            currentPage = nextPage

                            // The whole list is cached, so a later instance of this screen resumes
                            // at this page.
                            countryStationsCache[cacheKey] = CountryCacheData(
                                stations = allStations,
                                totalStations = totalStations,
                                currentPage = currentPage,
                                hasMore = hasMore
                            )
                            // The playlist is extended, so player navigation reaches the newly
                            // loaded stations.
                            radioPlayerManager.setNavigationPlaylistFromAuto(
                                stations = allStations,
                                source = com.raltaro.radio.NavigationPlaylistManager.PlaylistSource.GENRE,
                                sourceLabel = "$flagEmoji $countryName · $genre"
                            )
                        } else {
                            hasMore = false
                        }
                    }
                }
                // Runs on the null result and on the empty or duplicate-only cases too. In those
                // cases currentPage is unchanged, and only a changed hasMore can alter the footer.
                invalidate()
            } catch (e: Exception) {
                // тихо
            } finally {
                // Runs after errors and cancellation as well, so paging is never left locked.
                isLoading = false
            }
        }
    }

    private fun loadPreviousPage() {
        // The guard keeps currentPage from going below zero.
        if (currentPage <= 0) return
        currentPage--
        invalidate()
    }

    /**
     * Returns a cached icon or the fallback at once. When a favicon exists, it starts a background
     * load whose result shows only after scheduleIconRefresh redraws.
     */
    private fun getStationIcon(station: RadioStation): CarIcon {
        iconCache[station.stationuuid]?.let { return it }
        val favicon = station.favicon
        if (!favicon.isNullOrBlank()) {
            scope.launch {
                loadIconAsync(favicon)?.let { icon ->
                    iconCache[station.stationuuid] = icon
                    scheduleIconRefresh()
                }
            }
        }
        return fallbackIcon()
    }

    /**
     * Debounces redraws: icons that arrive within 350 ms of each other cause a single invalidate.
     */
    private fun scheduleIconRefresh() {
        iconRefreshJob?.cancel()
        iconRefreshJob = scope.launch {
            delay(350)
            invalidate()
        }
    }

    /**
     * Loads through the shared Coil loader, or a new one if reading it throws. It draws the result
     * into a 128x128 ARGB bitmap. allowHardware(false) keeps the bitmap drawable onto a software
     * Canvas. Any exception gives null, and the caller keeps the fallback icon.
     */
    private suspend fun loadIconAsync(url: String): CarIcon? = withContext(Dispatchers.IO) {
        try {
            val context = carContext.applicationContext
            val imageLoader = try {
                RadioApplication.imageLoader
            } catch (e: Exception) {
                ImageLoader.Builder(context).crossfade(false).build()
            }
            val request = ImageRequest.Builder(context).data(url).size(128, 128).allowHardware(false).build()
            val drawable = (imageLoader.execute(request).drawable ?: return@withContext null)
            val bitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, 128, 128)
            drawable.draw(canvas)
            CarIcon.Builder(IconCompat.createWithBitmap(bitmap)).build()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Built anew on each call; it serves as the placeholder for stations and as the image of
     * footer items.
     */
    private fun fallbackIcon(): CarIcon {
        return CarIcon.Builder(
            IconCompat.createWithResource(
                carContext,
                android.R.drawable.ic_menu_agenda
            )
        ).build()
    }
}
