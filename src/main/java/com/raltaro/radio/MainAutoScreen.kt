/*
 * Builds the Android Auto home screen as a three-tab template (favorites, genres, history) over a
 * shared RadioPlayerManager, and rebuilds it whenever invalidate is called. Each render reads the
 * active tab, sets the manager's navigation playlist for that tab, and lists stations whose rows
 * either play the station or open the player screen. Genre names and station icons load in
 * coroutines on a main-thread scope and trigger another render when they arrive. The genre cache,
 * the icon cache and the last chosen tab live in the companion object, so they outlive one screen
 * instance. Playback changes reach the screen through a flow collector that starts on creation, is
 * cancelled in onStop and starts again in onStart.
 */
package com.raltaro.radio

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.CarIcon
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Tab
import androidx.car.app.model.TabContents
import androidx.car.app.model.TabTemplate
import androidx.car.app.model.Template
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import coil.ImageLoader
import coil.request.ImageRequest
import com.raltaro.radio.data.RadioStation
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The useRussianStrings flag picks hard-coded Russian labels instead of string resources, and it
 * is passed on to every screen pushed from here.
 */
class MainAutoScreen(
    carContext: CarContext,
    private val radioPlayerManager: RadioPlayerManager,
    private val useRussianStrings: Boolean = false
) : Screen(carContext) {

    /**
     * SupervisorJob keeps one failed child, such as an icon load, from cancelling the other
     * coroutines. The Main dispatcher lets the coroutines call invalidate and write the shared
     * caches without switching threads.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val storageManager = radioPlayerManager.storageManager

    /**
     * These getters read the manager again on every access, so two reads within one render can
     * return different lists if storage changes in between.
     */
    private val state get() = radioPlayerManager.state.value
    private val favorites get() = radioPlayerManager.favoritesManager.getFavorites()
    private val recentStations get() = radioPlayerManager.storageManager.getRecentStations()

    /**
     * Starts on the tab used by the previous instance, so returning to the screen keeps the user's
     * tab.
     */
    private var activeTabId: String = lastActiveTab

    /**
     * Holds the pending debounced re-render that follows icon loads; scheduleIconRefresh replaces
     * it each time.
     */
    private var iconRefreshJob: Job? = null
    /**
     * Holds the running genre load; a new load cancels the previous one first.
     */
    private var loadJob: Job? = null
    
    /**
     * Non-null while the state collector runs. onStart checks it so that it never starts a second
     * collector.
     */
    private var stateObserveJob: Job? = null

    init {
        // Загружаем список жанров из кэша сразу
        loadGenresFromStorage()

        // Starts observing before the lifecycle reaches STARTED, so the first onStart finds a job
        // and skips starting another.
        stateObserveJob = observeState()

        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                if (stateObserveJob == null) {
                    stateObserveJob = observeState()
                }
            }
            override fun onStop(owner: LifecycleOwner) {
                // Stopping the collector and pending work while the screen is hidden avoids
                // invalidating a screen that is not shown. onStart restarts only the state
                // collector, and the next render starts genre and icon loads again as needed.
                stateObserveJob?.cancel()
                stateObserveJob = null
                // Отменяем все корутины при остановке
                loadJob?.cancel()
                loadJob = null
                iconRefreshJob?.cancel()
                iconRefreshJob = null
            }
            override fun onDestroy(owner: LifecycleOwner) {
                // After this the scope cannot launch anything, so later calls to getStationIcon or
                // loadGenresFromStorage start no work.
                scope.cancel()
            }
        })
    }

    /**
     * Re-renders only when the current station's uuid or the playing flag changes. Other state
     * changes pass through distinctUntilChanged without causing a render. For example, a change
     * from (uuid A, false) to (uuid A, true) re-renders once.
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
        val tabCallbackDelegate = object : TabTemplate.TabCallback {
            // Stores the chosen tab both per instance and in the companion, then sets that tab's
            // playlist before asking for a new template.
            override fun onTabSelected(contentId: String) {
                activeTabId = contentId
                lastActiveTab = contentId
                
                // Устанавливаем плейлист для текущего контекста
                setupPlaylistForCurrentContext()
                
                invalidate()
            }
        }

        val builder = TabTemplate.Builder(tabCallbackDelegate)
            .setHeaderAction(Action.APP_ICON)

        val favTab = createTab(
            TAB_FAVORITES,
            if (useRussianStrings) "Избранное" else carContext.getString(R.string.favorites),
            android.R.drawable.btn_star_big_on
        )

        val genresTab = createTab(
            TAB_GENRES,
            if (useRussianStrings) "Жанры" else carContext.getString(R.string.genres),
            android.R.drawable.ic_menu_agenda
        )

        val histTab = createTab(
            TAB_HISTORY,
            if (useRussianStrings) "История" else carContext.getString(R.string.recent),
            android.R.drawable.ic_menu_recent_history
        )

        // Only the active tab's content is built. The other tabs show just their title and icon
        // until they are selected.
        val contents = TabContents.Builder(getContentForActiveTab()).build()

        return builder
            .addTab(favTab)
            .addTab(genresTab)
            .addTab(histTab)
            .setTabContents(contents)
            .setActiveTabContentId(activeTabId)
            .build()
    }

    private fun createTab(id: String, title: String, icon: Int): Tab {
        return Tab.Builder()
            .setContentId(id)
            .setTitle(title)
            .setIcon(CarIcon.Builder(IconCompat.createWithResource(carContext, icon)).build())
            .build()
    }

    /**
     * Any unknown tab id falls back to the favorites content. Each branch sets the playlist before
     * building the list.
     */
    private fun getContentForActiveTab(): Template {
        return when (activeTabId) {
            TAB_HISTORY -> {
                setupPlaylistForCurrentContext()
                createHistoryList()
            }
            TAB_GENRES -> {
                setupPlaylistForCurrentContext()
                createGenresList()
            }
            TAB_FAVORITES -> {
                setupPlaylistForCurrentContext()
                createFavoritesList()
            }
            else -> {
                setupPlaylistForCurrentContext()
                createFavoritesList()
            }
        }
    }

    /**
     * Устанавливает плейлист навигации в зависимости от текущей вкладки
     */
    private fun setupPlaylistForCurrentContext() {
        // Every branch hands the manager a list of stations, a source tag and a title. The
        // Favorites tab falls back to the first 20 recent stations when there are no favorites.
        // When both lists are empty, nothing is set and the manager keeps its earlier playlist.
        when (activeTabId) {
            TAB_FAVORITES -> {
                if (favorites.isNotEmpty()) {
                    radioPlayerManager.setNavigationPlaylistFromAuto(
                        favorites,
                        NavigationPlaylistManager.PlaylistSource.FAVORITES,
                        if (useRussianStrings)
                            "Избранное"
                        else carContext.getString(R.string.favorites)
                    )
                } else if (recentStations.isNotEmpty()) {
                    // Если избранное пустое - используем недавние
                    radioPlayerManager.setNavigationPlaylistFromAuto(
                        recentStations.take(20),
                        NavigationPlaylistManager.PlaylistSource.HISTORY,
                        if (useRussianStrings)
                            "История"
                        else carContext.getString(R.string.recent)
                    )
                }
            }
            TAB_HISTORY -> {
                // The History tab uses at most the 20 most recent stations.
                val stations = recentStations.take(20)
                if (stations.isNotEmpty()) {
                    radioPlayerManager.setNavigationPlaylistFromAuto(
                        stations,
                        NavigationPlaylistManager.PlaylistSource.HISTORY,
                        if (useRussianStrings)
                            "История"
                        else carContext.getString(R.string.recent)
                    )
                }
            }
            TAB_GENRES -> {
                // If no genres are cached yet, this starts an asynchronous load. The retry still
                // sees null, so this render gets an empty list, and the load later calls
                // invalidate to render again with the genres.
                val genres = cachedGenres ?: run {
                    loadGenresFromStorage()
                    cachedGenres ?: emptyList()
                }
                if (genres.isNotEmpty()) {
                    // Picks the first real genre by skipping "All" and two-letter names found in
                    // BASE_COUNTRIES. For example, ["All", "us", "Jazz"] gives "Jazz". If every
                    // name is skipped, the first name is used.
                    val firstGenre = genres.firstOrNull { genre ->
                        genre != "All" && !(genre.length == 2 && genre.uppercase(Locale.ROOT) in BASE_COUNTRIES)
                    } ?: genres.firstOrNull() ?: "Pop"

                    // Загружаем станции жанра асинхронно.
                    scope.launch {
                        try {
                            val stations = withContext(Dispatchers.IO) {
                                val api = MyServerApi(carContext.applicationContext)
                                // The genre name is lowercased before the request, so "Jazz" is
                                // sent as "jazz", together with 0 and 20.
                                api.getStationsByGenre(firstGenre.lowercase(Locale.ROOT), 0, 20)
                            }
                            if (stations.isNotEmpty()) {
                                radioPlayerManager.setNavigationPlaylistFromAuto(
                                    stations,
                                    NavigationPlaylistManager.PlaylistSource.GENRE,
                                    firstGenre
                                )
                            }
                        } catch (_: Exception) {
                            // игнорируем — в Android Auto лучше не спамить ошибками
                        }
                    }
                }
            }
        }
    }

    private fun createFavoritesList(): Template {
        val builder = ItemList.Builder()
        // The uuid is read once so that every row in this render marks the same station as
        // current.
        val currentUuid = state.currentStation?.stationuuid

        // При создании контента всегда устанавливаем плейлист
        setupPlaylistForCurrentContext()

        // With no favorites, the list shows whatever navigation playlist the manager now holds.
        // The setup call just above may have filled it from recent history.
        if (favorites.isEmpty()) {
            // Если избранное пустое - проверяем историю навигации
            val navigationPlaylist = radioPlayerManager.navigationPlaylist
            val navigationTitle = radioPlayerManager.navigationPlaylistTitle
            
            // Layout is one header row with the count, up to 5 station rows, and a link row when
            // there are more than 5. For example, 12 stations give 7 rows.
            if (navigationPlaylist.isNotEmpty()) {
                // Показываем станции из текущей навигации
                builder.addItem(Row.Builder()
                    .setTitle("🎵 $navigationTitle")
                    .addText("${navigationPlaylist.size} станций")
                    .build())
                
                // Показываем первые 5 станций из навигации
                navigationPlaylist.take(5).forEach { station ->
                    builder.addItem(
                        Row.Builder()
                            .setTitle(station.name.ifBlank {
                                // A blank station name is shown as a generic label rather than an
                                // empty title.
                                if (useRussianStrings)
                                    "Станция"
                                else carContext.getString(R.string.unknown_station)
                            })
                            .setImage(getStationIcon(station))
                            .setOnClickListener {
                                // Воспроизводим без смены контекста
                                radioPlayerManager.playStation(station)
                                // Re-renders right away, without waiting for the state collector.
                                invalidate()
                            }
                            .build()
                    )
                }
                
                // Предлагаем перейти к полному списку
                if (navigationPlaylist.size > 5) {
                    builder.addItem(
                        Row.Builder()
                            .setTitle("👉 Все станции ($navigationTitle)")
                            .addText("Показать все ${navigationPlaylist.size} станций")
                            .setOnClickListener {
                                // Opens the full list using the playlist title as the genre name,
                                // with 0 as the next argument.
                                screenManager.push(
                                    GenreAutoScreen(
                                        carContext,
                                        radioPlayerManager,
                                        navigationTitle,
                                        0,
                                        useRussianStrings
                                    )
                                )
                            }
                            .build()
                    )
                }
            } else {
                // Нет навигации - показываем рекомендации
                builder.addItem(Row.Builder()
                    .setTitle("⭐ Нет избранных станций")
                    .addText("Перейдите на вкладку 'Жанры' и добавьте станции в избранное")
                    .build())
                
                // Offers a way into the full genre browser when there is nothing to show.
                builder.addItem(Row.Builder()
                    .setTitle("🎵 Рекомендуемые жанры")
                    .addText("Попробуйте: Pop, Rock, News")
                    .setOnClickListener {
                        screenManager.push(GenresListAutoScreen(carContext, radioPlayerManager, useRussianStrings))
                    }
                    .build())
            }

        } else {
            // Показываем избранное (плейлист уже установлен)
            favorites.forEach { station ->
                builder.addItem(buildStationRow(station, currentUuid))
            }
        }

        return ListTemplate.Builder().setSingleList(builder.build()).build()
    }

    private fun createHistoryList(): Template {
        val builder = ItemList.Builder()
        // The same 20-station limit as in the playlist setup, so the rows and the playlist match.
        val stations = recentStations.take(20)
        
        // Получаем UUID текущей станции для подсветки
        val currentUuid = state.currentStation?.stationuuid

        if (stations.isEmpty()) {
            builder.addItem(
                Row.Builder()
                    .setTitle(if (useRussianStrings)
                        "История пуста"
                    else carContext.getString(R.string.recent_empty))
                    .addText(if (useRussianStrings)
                        "Слушайте станции, чтобы они появились здесь"
                    else carContext.getString(R.string.listen_to_stations_to_see))
                    .build()
            )
        } else {
            // Устанавливаем плейлист из истории
            radioPlayerManager.setNavigationPlaylistFromAuto(
                stations, 
                NavigationPlaylistManager.PlaylistSource.HISTORY,
                if (useRussianStrings)
                    "История"
                else carContext.getString(R.string.recent)
            )
            
            // Rows appear in the order the storage returns them. The title shows the count, for
            // example "(20)".
            stations.forEach { station ->
                builder.addItem(buildStationRow(station, currentUuid))
            }
        }

        return ListTemplate.Builder()
            .setTitle(
                if (useRussianStrings)
                    "📋 История (${stations.size})"
                else "📋 ${carContext.getString(R.string.recent)} (${stations.size})"
            )
            .setSingleList(builder.build())
            .build()
    }

    private fun createGenresList(): Template {
        val builder = ItemList.Builder()
        // Same lazy start as in the playlist setup: the first render can show the "loading genres"
        // row until the load calls invalidate.
        val genres = cachedGenres ?: run {
            loadGenresFromStorage()
            cachedGenres ?: emptyList()
        }

        if (genres.isEmpty()) {
            builder.addItem(Row.Builder()
                .setTitle(
                    if (useRussianStrings)
                        "Загрузка жанров..."
                    else carContext.getString(R.string.loading_genres)
                )
                .build())
        } else {
            // Используем глобальные списки групп жанров и стран
            val groupedGenresList = GROUPED_GENRES.map { it.lowercase(Locale.ROOT) }

            genres.forEach { genreName ->
                val isCountry = genreName.length == 2 && genreName.uppercase(Locale.ROOT) in BASE_COUNTRIES
                val isGrouped = genreName.lowercase(Locale.ROOT) in groupedGenresList
                val displayName = if (isCountry) "📍 $genreName" else genreName

                builder.addItem(Row.Builder()
                    .setTitle(displayName)
                    .setOnClickListener {
                        // Country and grouped genres open a screen with a further breakdown. Plain
                        // genres open the station list directly, with 0 as the next argument.
                        if (isCountry || isGrouped) {
                            screenManager.push(
                                GenreCountriesAutoScreen(
                                    carContext,
                                    radioPlayerManager,
                                    genreName,
                                    useRussianStrings = useRussianStrings
                                )
                            )
                        } else {
                            screenManager.push(
                                GenreAutoScreen(
                                    carContext,
                                    radioPlayerManager,
                                    genreName,
                                    0,
                                    useRussianStrings
                                )
                            )
                        }
                    }
                    .build())
            }
        }

        return ListTemplate.Builder().setSingleList(builder.build()).build()
    }

    private fun loadGenresFromStorage() {
        val now = System.currentTimeMillis()
        // The cache is skipped only when it is present and fresher than 30 s. For example, a load
        // at t=0 means a call at t=20000 ms returns early, and a call at t=31000 ms loads again.
        if (cachedGenres != null && now - cacheTime < CACHE_DURATION) return

        loadJob?.cancel()
        // Runs on the Main dispatcher. Sources are tried in order: active genres, then the stored
        // genre cache mapped to names, then the first 10 of fullGenreList.
        loadJob = scope.launch {
            try {
                // Сначала пытаемся получить активные жанры
                val activeGenres = storageManager.getActiveGenres()
                // Если пусто, пытаемся получить из кэша жанров
                val genres = if (activeGenres.isNotEmpty()) {
                    activeGenres
                } else {
                    val cached = storageManager.getGenresCache()
                    if (cached?.isNotEmpty() == true) {
                        cached.map { it.genre }
                    } else {
                        emptyList()
                    }
                }
                // Если все еще пусто, используем дефолтные жанры
                val finalGenres = if (genres.isEmpty()) {
                    fullGenreList.take(10) // Берем первые 10 для Android Auto
                } else {
                    genres
                }
                // distinct drops duplicate names, so each genre row appears once. cacheTime uses
                // the time the load started, not when it finished.
                cachedGenres = finalGenres.distinct()
                cacheTime = now
                invalidate()
            } catch (e: Exception) {
                // Any exception replaces the cache with the first 10 grouped genres and marks it
                // fresh, so for the next 30 s no new load is attempted.
                cachedGenres = GROUPED_GENRES.take(10) // Fallback to hardcoded genres
                cacheTime = now
                invalidate()
            }
        }
    }

    /**
     * Строит строку станции с правильной обработкой подсветки и кликов.
     */
    private fun buildStationRow(
        station: RadioStation, 
        currentUuid: String?
    ): Row {
        val title = station.name.ifBlank {
            if (useRussianStrings)
                "Станция"
            else carContext.getString(R.string.unknown_station)
        }
        // A null current uuid never matches a station uuid unless that station's uuid is also
        // null.
        val isCurrent = currentUuid == station.stationuuid
        val display = if (isCurrent) "▶ $title" else title

        val icon = getStationIcon(station)

        val rowBuilder = Row.Builder()
            .setTitle(display)
            .addText(
                when {
                    isCurrent -> if (useRussianStrings)
                        "Сейчас играет"
                    else carContext.getString(R.string.now_playing)
                    !station.country.isNullOrBlank() -> station.country!!
                    else -> ""
                }
            )
            .setImage(icon, Row.IMAGE_TYPE_SMALL)
            // Клик по строке играет станцию
            .setOnClickListener {
                // Clicking the row plays the station. The info action opens the full player
                // screen.
                playOnly(station)
            }

        // Action строки - кнопка Details
        rowBuilder.addAction(
            Action.Builder()
                .setIcon(CarIcon.Builder(IconCompat.createWithResource(carContext, android.R.drawable.ic_menu_info_details)).build())
                .setOnClickListener {
                    openPlayerScreen(station)
                }
                .build()
        )

        return rowBuilder.build()
    }

    private fun playOnly(station: RadioStation) {
        // Если URL отсутствует, не пытаемся играть
        if (station.url.isNullOrBlank()) return

        // Воспроизводим станцию, состояние которой (нажата/не нажата)
        // будет синхронизировано через buildStationRow, когда
        // изменится radioPlayerManager.state (StateFlow).
        radioPlayerManager.playStation(station)
        invalidate() // Вызываем invalidate для быстрого визуального отклика.
    }

    private fun openPlayerScreen(station: RadioStation) {
        // Restarts playback only for a different station, so opening the current station's details
        // does not interrupt it. The player screen is pushed even when the URL is blank.
        if (!station.url.isNullOrBlank()) {
            // Если текущая станция не совпадает — запускаем новую.
            // Если совпадает — просто открываем экран (перезапуск не нужен).
            val currentUuid = radioPlayerManager.state.value.currentStation?.stationuuid
            if (currentUuid != station.stationuuid) {
                radioPlayerManager.playStation(station)
            }
        }

        // Передаем текущий плейлист в PlayerAutoScreen
        val navigationPlaylist = radioPlayerManager.navigationPlaylist
        val navigationTitle = radioPlayerManager.navigationPlaylistTitle

        screenManager.push(
            PlayerAutoScreen(
                carContext, 
                radioPlayerManager,
                navigationTitle,
                navigationPlaylist,
                useRussianStrings
            )
        )
    }

    private fun getStationIcon(station: RadioStation): CarIcon {
        // Returns a cached icon at once. Otherwise it returns the placeholder now and loads the
        // favicon in the background, and a later render picks it up from the cache.
        iconCache[station.stationuuid]?.let { return it }

        val faviconUrl = station.favicon
        if (!faviconUrl.isNullOrBlank()) {
            scope.launch {
                val carIcon = loadIconAsync(faviconUrl)
                if (carIcon != null) {
                    // Cached by station uuid in the companion map, so every instance of this
                    // screen reuses the icon.
                    iconCache[station.stationuuid] = carIcon
                    scheduleIconRefresh()
                }
            }
        }

        return fallbackIcon()
    }

    private fun scheduleIconRefresh() {
        // Debounces re-renders: each new icon restarts the 350 ms wait. A burst of icons arriving
        // 100 ms apart leads to one invalidate 350 ms after the last one.
        iconRefreshJob?.cancel()
        iconRefreshJob = scope.launch {
            delay(350)
            invalidate()
        }
    }

    /**
     * Returns null when there is no drawable or when any step throws, and the caller then keeps
     * the placeholder.
     */
    private suspend fun loadIconAsync(url: String): CarIcon? = withContext(Dispatchers.IO) {
        try {
            val ctx = carContext.applicationContext
            // Falls back to a locally built loader if the shared one throws when accessed.
            val loader = try { RadioApplication.imageLoader } catch (_: Exception) {
                // Запасной загрузчик, если общий недоступен
                ImageLoader.Builder(ctx)
                    .crossfade(false)
                    .build()
            }
            val req = ImageRequest.Builder(ctx)
                .data(url)
                .size(128, 128)
                .allowHardware(false) // Important for converting to Bitmap for CarIcon
                .build()
            val result = loader.execute(req)
            val drawable = result.drawable ?: return@withContext null

            // Ensure the drawable is converted to a Bitmap for IconCompat
            val size = 128 // Define a consistent size for CarIcon bitmaps
            // The drawable is drawn into a 128x128 ARGB_8888 bitmap, stretched to its bounds, so
            // IconCompat receives a real bitmap whatever the drawable's type.
            val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, size, size) // Draw the drawable onto the canvas
            drawable.draw(canvas)

            val iconCompat = IconCompat.createWithBitmap(bitmap)
            CarIcon.Builder(iconCompat).build()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The same system icon serves as the placeholder for every station without a loaded favicon.
     */
    private fun fallbackIcon(): CarIcon {
        return CarIcon.Builder(
            IconCompat.createWithResource(carContext, android.R.drawable.ic_menu_agenda)
        ).build()
    }

    companion object {
        /**
         * Shared by all instances. Null means never loaded, and loadGenresFromStorage checks it
         * together with cacheTime.
         */
        private var cachedGenres: List<String>? = null
        private var cacheTime = 0L
        private const val CACHE_DURATION = 30000L // 30 sec

        private const val TAB_FAVORITES = "favorites"
        private const val TAB_GENRES = "genres"
        private const val TAB_HISTORY = "history"

        /**
         * Grows by one entry per station uuid whose icon loads, and is only written from
         * coroutines on the main scope.
         */
        private val iconCache = mutableMapOf<String, CarIcon>()
        
        // Сохраняем активную вкладку между экземплярами экрана
        private var lastActiveTab: String = TAB_FAVORITES
        
        /**
         * Сбрасывает состояние Android Auto на вкладку по умолчанию
         */
        fun resetToFavorites() {
            // Only takes effect for instances created later, because a running screen reads
            // lastActiveTab only when it is created.
            lastActiveTab = TAB_FAVORITES
        }

        /**
         * Replaces the genre list from outside and marks it fresh, so for the next 30 s
         * loadGenresFromStorage returns without loading.
         */
        fun updateGenreCache(genres: List<String>) {
            cachedGenres = genres
            cacheTime = System.currentTimeMillis()
        }
    }
}
