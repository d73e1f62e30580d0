/*
 * Shows one genre's radio stations as a paged Android Auto grid, twenty per page, and starts
 * playback when a station is tapped. Fetched stations build up in one list that grows page by
 * page. The grid shows only the slice for currentPage, while the whole list goes to the player as
 * its navigation playlist. Loading tries an in-memory cache shared by all instances, then the
 * stored genre cache for page 0, then the server, then Firebase, and each path ends in
 * finishLoading, which clears the loading flags and redraws. Redraws also follow player state
 * while the screen is started, and station icons that are fetched in the background and cached by
 * station id.
 */
package com.raltaro.radio

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.CarIcon
import androidx.car.app.model.GridItem
import androidx.car.app.model.GridTemplate
import androidx.car.app.model.ItemList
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
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

class GenreAutoScreen(
    carContext: CarContext,
    private val radioPlayerManager: RadioPlayerManager,
    private val genre: String,
    private val initialPage: Int = 0,
    private val useRussianStrings: Boolean = false
) : Screen(carContext) {

    // Кэширование загруженных данных для жанров
    companion object {
        /**
         * Snapshot of one genre's accumulated stations and paging state; currentPage lets a
         * reopened screen return to the page last shown.
         */
        data class GenreCacheData(
            val stations: List<RadioStation>,
            val totalStations: Int,
            val currentPage: Int,
            val hasMore: Boolean
        )
        /**
         * Shared by every instance in the process and keyed by genre name, so a new screen for the
         * same genre reuses stations already fetched instead of requesting them again.
         */
        private val loadedGenresCache = mutableMapOf<String, GenreCacheData>()
        /**
         * startLoadIfNeeded returns early for a genre in this set, so two screens do not fetch the
         * same genre at once.
         */
        private val loadingGenres = mutableSetOf<String>() // Жанры, которые сейчас загружаются
        /**
         * Keyed by station id and kept across genres; clearCacheForGenre leaves it intact, and
         * only clearCache empties it.
         */
        private val iconCache = mutableMapOf<String, CarIcon>() // Кэширование иконок
        /**
         * Shared by all instances and overwritten by each new screen's init; the defaults come
         * back only when detection throws.
         */
        private var userCountry: String = "US"
        private var userLanguage: String = "english"

        /**
         * Empties all three shared caches; a screen that is still loading keeps its own
         * isLoadingStarted flag, so it does not start a second load.
         */
        fun clearCache() {
            loadedGenresCache.clear()
            loadingGenres.clear()
            iconCache.clear()
        }

        /**
         * Forgets one genre's stations and loading mark, so the next screen opened for it loads
         * afresh; icons stay cached.
         */
        fun clearCacheForGenre(genre: String) {
            loadedGenresCache.remove(genre)
            loadingGenres.remove(genre)
        }
    }

    /**
     * True from the moment this screen launches a load until finishLoading; it guards
     * startLoadIfNeeded, which onGetTemplate can call twice in one build.
     */
    private var isLoadingStarted = false
    /**
     * Starts true so the first template shows the loading item before any cache check or fetch has
     * run.
     */
    private var isLoading = true
    private var stations: List<RadioStation> = emptyList()
    /**
     * Zero-based page index; the grid shows the stations from currentPage*PAGE_SIZE up to the next
     * multiple, so the list must already hold every earlier page.
     */
    private var currentPage = initialPage
    private var totalStations = 0
    /**
     * Whether a further page can be requested; it gates the next-page item together with the count
     * of stations already held.
     */
    private var hasMore = true
    private val PAGE_SIZE = 20

    /**
     * Runs on the main thread, so the fields below are only changed there; SupervisorJob keeps one
     * failed child from cancelling the rest, and the whole scope is cancelled in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Null while the screen is stopped, so onStart knows it must start a new collector.
     */
    private var stateObserveJob: Job? = null
    /**
     * Last pending delayed redraw for icons, kept so that a newer icon can cancel it.
     */
    private var iconRefreshJob: Job? = null

    init {
        // Определяем страну и язык пользователя синхронно
        try {
            // Country and language are used only to rank stations in sortStationsByPriority.
            val context = carContext.applicationContext
            userCountry = CountryDetector.getCountrySync(context)
            userLanguage = CountryDetector.getLanguageByCountry(userCountry)
        } catch (e: Exception) {
            userCountry = "US"
            userLanguage = "english"
        }

        // Устанавливаем навигационный плейлист, когда станции загрузятся
        scope.launch {
            // Ждем загрузки станций, но не блокируем UI
            while (stations.isEmpty() && isLoading) {
                // Polls every 500 ms; the loop ends once stations arrive or isLoading drops, and
                // after a load that found nothing no playlist is set.
                delay(500)
            }
            if (stations.isNotEmpty()) {
                radioPlayerManager.setNavigationPlaylistFromAuto(
                    stations, 
                    NavigationPlaylistManager.PlaylistSource.GENRE, 
                    genre
                )
            }
        }
        
        // Started here as well as in onStart; the null check there keeps the first onStart from
        // launching a second collector.
        stateObserveJob = observeState()
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                // Resumes redraws driven by player state when the screen is shown again.
                if (stateObserveJob == null) {
                    stateObserveJob = observeState()
                }
            }

            override fun onStop(owner: LifecycleOwner) {
                // Redraws driven by the player stop while the screen is hidden; onStart restarts
                // them.
                stateObserveJob?.cancel()
                stateObserveJob = null
            }

            override fun onDestroy(owner: LifecycleOwner) {
                // A load started by this screen no longer holds the genre for other screens.
                if (isLoadingStarted) loadingGenres.remove(genre)
                // Cancels icon loads, delayed redraws, the playlist poll and any station fetch
                // still running.
                scope.cancel()
            }
        })
    }

    /**
     * Only a change in the current station id or the playing flag redraws; other state updates map
     * to the same pair and distinctUntilChanged drops them. The first value collected also
     * triggers one invalidate.
     */
    private fun observeState(): Job = scope.launch {
        radioPlayerManager.state
            .map { it.currentStation?.stationuuid to it.isPlaying }
            .distinctUntilChanged()
            .collect {
                invalidate()
            }
    }

    override fun onGetTemplate(): Template {
        // Проверяем кэш сразу
        if (stations.isEmpty()) {
            // Fills an empty screen from the shared cache, including the page last shown, so
            // reopening a genre skips the fetch.
            loadedGenresCache[genre]?.let { cachedData ->
                stations = cachedData.stations
                currentPage = cachedData.currentPage
                totalStations = cachedData.totalStations
                hasMore = cachedData.hasMore
                isLoading = false
            }
        }

        // Запускаем загрузку если нужно
        if (stations.isEmpty() && isLoading) {
            startLoadIfNeeded()
        }

        val listBuilder = ItemList.Builder()

        // Three outcomes: still loading with nothing to show, finished with nothing found, or the
        // station page plus the paging and summary items.
        if (isLoading && stations.isEmpty()) {
            // Показываем сообщение о загрузке
            listBuilder.addItem(
                GridItem.Builder()
                    .setTitle(if (useRussianStrings) "Загрузка..." else carContext.getString(R.string.loading))
                    .setText(genre)
                    .setImage(fallbackIcon(), GridItem.IMAGE_TYPE_ICON)
                    .build()
            )
            // A second call in the same build; after the call above, isLoadingStarted makes it do
            // nothing.
            startLoadIfNeeded()
        } else if (stations.isEmpty()) {
            // Reached when loading finished empty, for example when the server and Firebase both
            // returned nothing for page 0.
            listBuilder.addItem(
                GridItem.Builder()
                    .setTitle(if (useRussianStrings) "Нет станций" else carContext.getString(R.string.no_stations_short))
                    .setText(genre)
                    .setImage(fallbackIcon(), GridItem.IMAGE_TYPE_ICON)
                    .build()
            )
        } else {
            // Read once per build so each station item can be marked as now playing.
            val currentStationId = radioPlayerManager.state.value.currentStation?.stationuuid
            val favoriteIds = radioPlayerManager.favoritesManager.getFavorites().map { it.stationuuid }.toSet()

            // Example: page 2 with 47 stations held gives the slice from 40 up to 47, seven items.
            // If the list is shorter than startIndex, as while a next page is still being fetched,
            // the slice is empty and only the paging and summary items appear.
            val startIndex = currentPage * PAGE_SIZE
            val endIndex = minOf(startIndex + PAGE_SIZE, stations.size)
            val pageStations = if (startIndex < stations.size) {
                stations.subList(startIndex, endIndex)
            } else {
                emptyList()
            }

            pageStations.forEach { station ->
                listBuilder.addItem(
                    buildStationGridItem(
                        station,
                        currentStationId,
                        favoriteIds.contains(station.stationuuid)
                    )
                )
            }

            // Добавляем кнопку "Следующие" если есть еще станции
            // Показываем кнопку если есть еще станции для загрузки (не только текущая страница)
            if ((hasMore || stations.size > (currentPage + 1) * PAGE_SIZE) && stations.size >= PAGE_SIZE) {
                // Shown when more can be fetched or held stations lie past this page, but never
                // when fewer than PAGE_SIZE stations are held. Example: 35 stations on page 0 show
                // it because 35 > 20, while 15 stations hide it even if hasMore is true.
                listBuilder.addItem(
                    GridItem.Builder()
                        .setTitle(if (useRussianStrings) "➡️ Следующие" else carContext.getString(R.string.next))
                        .setText(if (useRussianStrings) "Загрузить еще ${PAGE_SIZE} станций" else carContext.getString(R.string.load_more_stations, PAGE_SIZE))
                        .setImage(fallbackIcon(), GridItem.IMAGE_TYPE_ICON)
                        .setOnClickListener {
                            // loadNextPage either moves to stations already held or fetches, and
                            // it does nothing while a load is running.
                            loadNextPage()
                        }
                        .build()
                )
            }

            // Добавляем кнопку "Предыдущие" если не на первой странице
            if (currentPage > 0) {
                listBuilder.addItem(
                    GridItem.Builder()
                        .setTitle(if (useRussianStrings) "⬅️ Предыдущие" else carContext.getString(R.string.previous))
                        .setText(if (useRussianStrings) "Вернуться к предыдущим станциям" else carContext.getString(R.string.return_to_previous_stations))
                        .setImage(fallbackIcon(), GridItem.IMAGE_TYPE_ICON)
                        .setOnClickListener {
                            // Only the page index moves and no fetch is made, because earlier
                            // pages are already held.
                            loadPreviousPage()
                        }
                        .build()
                )
            }

            // Информация об общем количестве
            listBuilder.addItem(
                GridItem.Builder()
                    .setTitle(if (useRussianStrings) "📊 Всего станций: $totalStations" else carContext.getString(R.string.total_stations, totalStations))
                    .setText(if (useRussianStrings) "Страница ${currentPage + 1}" else carContext.getString(R.string.page_number, currentPage + 1))
                    .setImage(fallbackIcon(), GridItem.IMAGE_TYPE_ICON)
                    .build()
            )
        }

        // Action.BACK pops this screen; the grid title is the genre string as passed in.
        return GridTemplate.Builder()
            .setTitle(genre)
            .setHeaderAction(Action.BACK)
            .setSingleList(listBuilder.build())
            .build()
    }

    private fun loadNextPage() {
        // Example: 47 stations held on page 1 gives 47 > 40, so page 2 is shown from memory.
        if (!isLoading && stations.size > (currentPage + 1) * PAGE_SIZE) {
            // Pages already held are shown without a request, as going back does.
            currentPage++
            loadedGenresCache[genre]?.let { cached ->
                loadedGenresCache[genre] = cached.copy(currentPage = currentPage)
            }
            invalidate()
        } else if (!isLoading && hasMore) {
            // isLoading is set before the launch so that a second tap during the fetch is ignored.
            // The page index moves first because loadStations stores currentPage in the shared
            // cache.
            isLoading = true
            currentPage++
            scope.launch {
                // append keeps earlier pages in the list, so the grid slice for the new page lines
                // up with currentPage.
                loadStations(currentPage, append = true)
            }
        }
    }

    private fun loadPreviousPage() {
        if (!isLoading && currentPage > 0) {
            currentPage--
            // Обновляем кэш с новой страницей, но не перезагружаем данные
            loadedGenresCache[genre]?.let { cached ->
                loadedGenresCache[genre] = cached.copy(currentPage = currentPage)
            }
            invalidate() // UI обновится из кэша
        }
    }

    private fun buildStationGridItem(
        station: RadioStation,
        currentStationId: String?,
        isFavorite: Boolean
    ): GridItem {
        // A null or blank name falls back to a localized placeholder.
        val title = station.name?.takeIf { it.isNotBlank() } ?: if (useRussianStrings) "Станция" else carContext.getString(R.string.unknown_station)
        val isPlaying = currentStationId == station.stationuuid
        // Загружаем иконку асинхронно, но показываем fallback сразу
        val icon = getStationIcon(station)

        // Короткие заголовки
        val titleShort = title.take(40)
        val textParts = mutableListOf<String>()
        // Only one branch runs: playing wins over favorite, and favorite adds the country after
        // the star. Example: a favorite station from Germany that is not playing gives "⭐ Favorite
        // · Germany".
        when {
            isPlaying -> textParts.add("▶ " + (if (useRussianStrings) "Сейчас играет" else carContext.getString(R.string.now_playing)))
            isFavorite -> {
                val favoriteText = if (useRussianStrings) "Избранное" else "Favorite"
                textParts.add("⭐ $favoriteText")
                station.country?.takeIf { it.isNotBlank() }?.let { textParts.add(it) }
            }
            station.country?.takeIf { it.isNotBlank() } != null -> {
                station.country!!.let { textParts.add(it) }
            }
        }
        // Both title and text are cut to 40 characters.
        val textShort = textParts.joinToString(" · ").take(40)

        return GridItem.Builder()
            .setTitle(titleShort)
            .setText(textShort)
            .setImage(icon, GridItem.IMAGE_TYPE_LARGE)
            .setOnClickListener {
                playOnly(station)
            }
            .build()
    }

    private fun playOnly(station: RadioStation) {
        // Stations without a stream URL are ignored, so tapping them does nothing.
        if (station.url.isNullOrBlank()) {
            return
        }

        // Устанавливаем навигационный плейлист из станций жанра
        if (stations.isNotEmpty()) {
            // Hands over the whole accumulated list, not just the visible page, before playback
            // starts.
            radioPlayerManager.setNavigationPlaylistFromAuto(
                stations, 
                NavigationPlaylistManager.PlaylistSource.GENRE, 
                genre
            )
        }

        radioPlayerManager.playStation(station)

        // Redraws at once; the state collector will also redraw when the player's station or
        // playing flag changes.
        invalidate()
    }

    private fun getStationIcon(station: RadioStation): CarIcon {
        // A cached icon is returned at once. Otherwise the fallback is returned and, when a
        // favicon URL exists, a background load starts; this repeats on each build until one load
        // succeeds.
        iconCache[station.stationuuid]?.let { return it }

        val faviconUrl = station.favicon
        if (!faviconUrl.isNullOrBlank()) {
            scope.launch {
                // A failed load caches nothing, so a later build tries again.
                val bitmapIcon = loadIconAsync(faviconUrl) ?: return@launch
                iconCache[station.stationuuid] = bitmapIcon
                scheduleIconRefresh()
            }
        }

        return fallbackIcon()
    }

    private fun scheduleIconRefresh() {
        // Each arriving icon cancels the pending redraw, so icons arriving within 350 ms of each
        // other cause one invalidate after the last one.
        iconRefreshJob?.cancel()
        iconRefreshJob = scope.launch {
            kotlinx.coroutines.delay(350)
            invalidate()
        }
    }

    /**
     * Builds a new CarIcon from a built-in system drawable on each call; it is used for
     * placeholders and the paging items.
     */
    private fun fallbackIcon(): CarIcon {
        return CarIcon.Builder(
            IconCompat.createWithResource(carContext, android.R.drawable.ic_menu_agenda)
        ).build()
    }

    private suspend fun loadIconAsync(url: String): CarIcon? {
        // Loading and drawing run on the IO dispatcher; any exception, including a failed request,
        // yields null.
        return withContext(Dispatchers.IO) {
            try {
                val context = carContext.applicationContext
                val imageLoader = try {
                    // A local loader is built only when reading the shared one throws.
                    RadioApplication.imageLoader
                } catch (e: Exception) {
                    ImageLoader.Builder(context)
                        .crossfade(false)
                        .build()
                }

                val request = ImageRequest.Builder(context)
                    .data(url)
                    .size(128, 128)
                    .allowHardware(false)
                    .build()

                val result = imageLoader.execute(request)
                val drawable = result.drawable

                if (drawable != null) {
                    // Draws into a fixed 128 by 128 ARGB_8888 bitmap, so every icon has the same
                    // size whatever its source.
                    val bitmap = android.graphics.Bitmap.createBitmap(
                        128,
                        128,
                        android.graphics.Bitmap.Config.ARGB_8888
                    )
                    val canvas = android.graphics.Canvas(bitmap)
                    drawable.setBounds(0, 0, 128, 128)
                    drawable.draw(canvas)

                    // Конвертируем Bitmap в IconCompat
                    val iconCompat = IconCompat.createWithBitmap(bitmap)
                    CarIcon.Builder(iconCompat).build()
                } else {
                    null
                }
            } catch (e: Exception) {
                null
            }
        }
    }

    private fun startLoadIfNeeded() {
        // Skips when this screen has already started a load or when another screen holds the genre
        // in loadingGenres.
        if (isLoadingStarted || loadingGenres.contains(genre)) return
        isLoadingStarted = true
        loadingGenres.add(genre)
        scope.launch {
            // Pages up to the initial one are loaded in turn, since the grid slices the accumulated list.
            for (page in 0..initialPage) {
                // Each loadStations ends in finishLoading, which clears isLoading, so it is set
                // again before every page.
                isLoading = true
                currentPage = page
                loadStations(page, append = page > 0)
                if (!hasMore || !isActive) break
            }
        }
    }

    private suspend fun loadStations(page: Int = 0, append: Boolean = true) {
        try {
            // Проверяем кэш
            loadedGenresCache[genre]?.let { cached ->
                if (page == cached.currentPage && cached.stations.isNotEmpty()) {
                    stations = cached.stations
                    totalStations = cached.totalStations
                    hasMore = cached.hasMore

                    // Установка плейлиста из кэша
                    if (stations.isNotEmpty()) {
                        // Page 0 replaces the player's navigation playlist; later pages update its
                        // station list instead.
                        if (page > 0) {
                            radioPlayerManager.updateNavigationPlaylistStations(stations)
                        } else {
                            radioPlayerManager.setNavigationPlaylistFromAuto(
                                stations, 
                                NavigationPlaylistManager.PlaylistSource.GENRE, 
                                genre
                            )
                        }
                    }

                    finishLoading()
                    return
                }
            }

            val storageManager = radioPlayerManager.storageManager
            // Example: page 3 requests stations from offset 60.
            val offset = page * PAGE_SIZE

            // Кэш SQLite используется только для первой страницы
            val cachedStations = storageManager.getGenresCache("all")
                ?.firstOrNull { it.genre.equals(genre, ignoreCase = true) }
                ?.stations
            // The stored cache keeps a genre's whole list under the key "all". It is used only for
            // page 0: only the first PAGE_SIZE sorted stations are shown, while totalStations
            // counts them all. Example: 57 cached gives 20 shown, a total of 57 and hasMore true.
            if (page == 0 && cachedStations != null && cachedStations.isNotEmpty()) {
                val genreStations = sortStationsByPriority(cachedStations, userCountry, userLanguage)
                val pageStations = genreStations.take(PAGE_SIZE)
                val totalCount = genreStations.size

                totalStations = totalCount
                hasMore = genreStations.size > PAGE_SIZE
                // With append the page is added to the held stations, and duplicates by station id
                // are dropped, keeping the first occurrence.
                stations = if (append) {
                    (stations + pageStations).distinctBy { it.stationuuid }
                } else {
                    pageStations
                }

                // Сохраняем в кэш
                loadedGenresCache[genre] = GenreCacheData(
                    stations = stations,
                    totalStations = totalStations,
                    currentPage = currentPage,
                    hasMore = hasMore
                )

                // Установка плейлиста
                if (stations.isNotEmpty()) {
                    if (page > 0) {
                        radioPlayerManager.updateNavigationPlaylistStations(stations)
                    } else {
                        radioPlayerManager.setNavigationPlaylistFromAuto(
                            stations, 
                            NavigationPlaylistManager.PlaylistSource.GENRE, 
                            genre
                        )
                    }
                }

                finishLoading()
                return
            }

            // Загружаем станции с сервера
            val apiResponse = withContext(Dispatchers.IO) {
                try {
                    val context = carContext.applicationContext
                    val api = MyServerApi(context)
                    api.getStationsByGenreFull(genre, offset, PAGE_SIZE)
                } catch (e: Exception) {
                    null
                }
            }

            if (apiResponse != null) {
                val serverStations = sortStationsByPriority(apiResponse.stations ?: emptyList(), userCountry, userLanguage)
                // Example: page 0 with 20 results sets the total to 20; page 2 with 15 results
                // gives the larger of the old total and 55.
                val newTotal = if (page == 0) serverStations.size else maxOf(totalStations, serverStations.size + offset)
                // More is assumed whenever a full page arrives, even if the server reports none.
                val newHasMore = apiResponse.hasMore || serverStations.size == PAGE_SIZE
                // An empty server page falls through to Firebase rather than ending the load.
                if (serverStations.isNotEmpty()) {
                    stations = if (append) {
                        (stations + serverStations).distinctBy { it.stationuuid }
                    } else {
                        serverStations
                    }
                    totalStations = newTotal
                    hasMore = newHasMore

                    // Сохраняем в кэш
                    loadedGenresCache[genre] = GenreCacheData(
                        stations = stations,
                        totalStations = totalStations,
                        currentPage = currentPage,
                        hasMore = hasMore
                    )

                    // Первая страница сохраняется в кэш SQLite
                    if (page == 0) {
                        // Only page 0 is written to the stored cache, under the same key "all"
                        // that is read above.
                        storageManager.saveGenresCache(listOf(GenreStations(genre, stations)), "all")
                    }

                    // Установка плейлиста
                    if (stations.isNotEmpty()) {
                        if (page > 0) {
                            radioPlayerManager.updateNavigationPlaylistStations(stations)
                        } else {
                            radioPlayerManager.setNavigationPlaylistFromAuto(
                                stations, 
                                NavigationPlaylistManager.PlaylistSource.GENRE, 
                                genre
                            )
                        }
                    }

                    finishLoading()
                    return
                }
            }

            // Если сервер не дал результатов, используем фоллбек Firebase
            val firebaseStations = withContext(Dispatchers.IO) {
                try {
                    val context = carContext.applicationContext
                    val firebaseManager = FirebaseStorageManager(context)
                    // Takes the page size before the offset, the reverse order of the server call.
                    firebaseManager.getStationsByGenreFromFirebase(genre, PAGE_SIZE, offset)
                } catch (e: Exception) {
                    null
                }
            }

            // Если все методы не сработали, сохраняем пустой список
            if (firebaseStations == null || firebaseStations.isEmpty()) {
                // A failed first load records an empty genre in the shared cache, so later screens
                // show no stations without fetching.
                if (!append) {
                    stations = emptyList()
                    totalStations = 0
                    hasMore = false
                    loadedGenresCache[genre] = GenreCacheData(
                        stations = emptyList(),
                        totalStations = 0,
                        currentPage = currentPage,
                        hasMore = false
                    )
                } else {
                    // The page step is undone and paging stops at the stations already held.
                    currentPage--
                    hasMore = false
                }

                finishLoading()
                return
            }

            // Если получили станции, обрабатываем их
            val genreStations = sortStationsByPriority(firebaseStations, userCountry, userLanguage)
            stations = if (append) {
                (stations + genreStations).distinctBy { it.stationuuid }
            } else {
                genreStations
            }
            // Example: page 1 at offset 20 with 12 results gives a total of at least 32, and
            // hasMore stays true only for a full page of 20.
            totalStations = maxOf(totalStations, offset + genreStations.size)
            hasMore = genreStations.size == PAGE_SIZE

            // Сохраняем в кэш
            loadedGenresCache[genre] = GenreCacheData(
                stations = stations,
                totalStations = totalStations,
                currentPage = currentPage,
                hasMore = hasMore
            )

            // Установка плейлиста
            if (stations.isNotEmpty()) {
                if (page > 0) {
                    radioPlayerManager.updateNavigationPlaylistStations(stations)
                } else {
                    radioPlayerManager.setNavigationPlaylistFromAuto(
                        stations, 
                        NavigationPlaylistManager.PlaylistSource.GENRE, 
                        genre
                    )
                }
            }

            finishLoading()
        } catch (e: Exception) {
            // Any exception still ends in finishLoading, so the screen leaves the loading state
            // and the genre is freed for another load.
            finishLoading()
        }
    }

    private fun sortStationsByPriority(
        stations: List<RadioStation>,
        userCountry: String,
        userLanguage: String
    ): List<RadioStation> {
        // Order: stations in the user's country first, then those whose language text contains the
        // user's language, then more votes, then more clicks, then name ascending with nulls
        // first. Example: for DE and german, a German-language DE station with 10 votes comes
        // before an English DE station with 100 votes, which comes before a German-language AT
        // station.
        return stations.sortedWith(
            compareByDescending<RadioStation> {
                it.countrycode?.equals(userCountry, ignoreCase = true) == true
            }.thenByDescending {
                (it.language?.lowercase() ?: "").contains(userLanguage.lowercase(), ignoreCase = true)
            }.thenByDescending {
                it.votes ?: 0
            }.thenByDescending {
                it.clickcount ?: 0
            }.thenBy { it.name }
        )
    }

    private fun finishLoading() {
        // Clears both flags and the shared mark, then redraws; every exit from loadStations
        // reaches this point.
        isLoading = false
        isLoadingStarted = false
        loadingGenres.remove(genre)
        invalidate()
    }
}
