package com.raltaro.radio

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.CarIcon
import androidx.car.app.model.GridItem
import androidx.car.app.model.GridSection
import androidx.car.app.model.Header
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.SectionedItemTemplate
import androidx.car.app.model.Template
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import coil.ImageLoader
import coil.request.ImageRequest
import com.raltaro.radio.data.RadioStation
import java.text.SimpleDateFormat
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
 * genre is usually a tag to match against station tags, but a two-letter code that passes
 * isCountryCode is treated as a single country. useRussianStrings swaps every string resource for
 * fixed Russian text.
 */
class GenreCountriesAutoScreen(
    carContext: CarContext,
    private val radioPlayerManager: RadioPlayerManager,
    val genre: String,
    private val initialPage: Int = 0,
    private val useRussianStrings: Boolean = false
) : Screen(carContext) {

    /**
     * One country section or row. In the network path stations are sorted by votes, highest first;
     * in the cache paths they keep the order the lookup returned.
     */
    data class CountryData(
        val code: String,
        val name: String,
        val flagEmoji: String,
        val stations: List<RadioStation>
    )

    /**
     * Runs on Main, so every state field below is read and written on the main thread; IO work
     * switches dispatcher and returns. SupervisorJob keeps one failing child, such as an icon
     * download, from cancelling the load.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Working list that the network load appends to one country at a time. Both templates prefer
     * it over countriesData when it is non-empty.
     */
    private val loadedCountries = mutableListOf<CountryData>()
    /**
     * Read-only snapshot, replaced after each appended country. It is what the init poll, playOnly
     * and the "still loading" checks look at.
     */
    private var countriesData: List<CountryData> = emptyList()
    /**
     * Starts true, so the first onGetTemplate shows the loading placeholder and does not start a
     * load itself; restoreFromCache is the normal starter.
     */
    private var isLoading = true
    /**
     * Set once a load path has finished, including one that found nothing, so an empty result is
     * drawn as "no stations" and not loaded again.
     */
    private var isAllLoaded = false
    private var isLoadingStarted = false
    private var currentPage = initialPage
    /**
     * Non-null exactly while the state observer started in onStart is running; it is the guard
     * against launching it twice.
     */
    private var stateObserveJob: Job? = null

    /**
     * Lazy so the manager is first read when restoreFromCache runs, not while the constructor
     * runs.
     */
    private val storageManager: StorageManager by lazy {
        radioPlayerManager.storageManager
    }

    companion object {
        /**
         * Shared by all instances and keyed "countries_<genre>". Only the network path adds a key,
         * and every finishing path removes it.
         */
        private val loadingKeys = mutableSetOf<String>()
        /**
         * Keyed by station UUID and shared across screens, so an icon downloaded on one screen is
         * reused on any later one. Nothing here removes entries.
         */
        private val iconCache = mutableMapOf<String, CarIcon>()
        private val dateFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault())

        /**
         * Companion fields, so each new screen's init overwrites the country and language used by
         * every instance.
         */
        private var userCountry: String = "US"
        private var userLanguage: String = "english"
    }

    private var loadJob: Job? = null
    private var iconRefreshJob: Job? = null

    init {
        // Any exception from detection falls back to US and english, which getCountriesByLanguage
        // turns into the English-speaking country order.
        try {
            userCountry = CountryDetector.getCountrySync(carContext.applicationContext)
            userLanguage = CountryDetector.getLanguageByCountry(userCountry)
        } catch (e: Exception) {
            userCountry = "US"
            userLanguage = "english"
        }

        // Runs in its own coroutine so the constructor returns at once; the result arrives through
        // invalidate().
        scope.launch {
            restoreFromCache()
        }

        // Polls every 500 ms, up to 20 times (about 10 seconds), for the first data. It then sets
        // the car navigation playlist to the first country that has stations, labelled for example
        // "Jazz · Germany".
        scope.launch {
            var waitCount = 0
            while (countriesData.isEmpty() && waitCount < 20) {
                delay(500)
                waitCount++
            }

            if (countriesData.isNotEmpty()) {
                val firstCountry = countriesData.find { it.stations.isNotEmpty() }
                firstCountry?.let { country ->
                    radioPlayerManager.setNavigationPlaylistFromAuto(
                        country.stations,
                        NavigationPlaylistManager.PlaylistSource.GENRE,
                        "$genre · ${country.name}"
                    )
                }
            }
        }

        // Collects player state only between onStart and onStop, and cancels the whole scope on
        // destroy, which also stops any running load and icon downloads.
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                if (stateObserveJob != null) return
                // Each emission is reduced to (playing UUID, favorite UUID set, whether anything
                // is playing). distinctUntilChanged then lets through only changes that alter the
                // ▶ and ⭐ markers, so state updates that keep the same station do not redraw.
                stateObserveJob = scope.launch {
                    radioPlayerManager.state
                        .map {
                            Triple(
                                it.currentStation?.stationuuid,
                                radioPlayerManager.favoritesManager.getFavorites().map { favorite -> favorite.stationuuid }.toSet(),
                                it.currentStation != null
                            )
                        }
                        .distinctUntilChanged()
                        .collect {
                            invalidate()
                        }
                }
            }

            override fun onStop(owner: LifecycleOwner) {
                // Between onStop and the next onStart, player state changes do not trigger
                // invalidate on this screen.
                stateObserveJob?.cancel()
                stateObserveJob = null
            }

            // After this no coroutine of this screen runs, so no more invalidate() calls reach a
            // destroyed screen from the scope.
            override fun onDestroy(owner: LifecycleOwner) {
                scope.cancel()
            }
        })
    }

    override fun onGetTemplate(): Template {
        val needData = countriesData.isEmpty()

        // isLoading starts true, and a finished load sets isAllLoaded, so a finished load that
        // left countriesData empty does not start loadCountries again.
        if (needData && !isLoading && !isLoadingStarted && !isAllLoaded) {
            // Both flags are set before launching so a second onGetTemplate before the coroutine
            // starts cannot launch another load.
            isLoading = true
            isLoadingStarted = true
            scope.launch {
                loadCountries()
            }
        }

        // SectionedItemTemplate and GridSection need car API level 18; older hosts get one list
        // row per country.
        return if (carContext.carAppApiLevel >= 18) {
            createSectionedGridTemplate()
        } else {
            createCountriesListTemplate()
        }
    }

    @androidx.car.app.annotations.RequiresCarApi(18)
    private fun createSectionedGridTemplate(): Template {
        // loadedCountries fills progressively during a network load, so it is shown first.
        // countriesData covers the case where only the snapshot has been set.
        val countriesToShow = if (loadedCountries.isNotEmpty()) loadedCountries else countriesData

        // Placeholder while nothing is known yet; it uses a ListTemplate because a sectioned grid
        // with no sections has nothing to show.
        if (isLoading && loadedCountries.isEmpty() && countriesData.isEmpty()) {
            return ListTemplate.Builder()
                .setTitle(if (useRussianStrings) "$genre по странам" else carContext.getString(R.string.genre_by_countries, genre))
                .setHeaderAction(Action.BACK)
                .setSingleList(
                    ItemList.Builder()
                        .addItem(
                            androidx.car.app.model.Row.Builder()
                                .setTitle(if (useRussianStrings) "⏳ Загрузка станций..." else carContext.getString(R.string.loading_stations))
                                .addText(genre)
                                .build()
                        )
                        .build()
                )
                .build()
        }

        // Reached after a finished load found no stations, or after every country was dropped, for
        // example when the only key was the inserted user country with no stations.
        if (countriesToShow.isEmpty()) {
            val listBuilder = ItemList.Builder()
            listBuilder.addItem(
                androidx.car.app.model.Row.Builder()
                    .setTitle(if (useRussianStrings) "📭 Нет станций в жанре $genre" else carContext.getString(R.string.no_stations_in_genre, genre))
                    .addText(if (useRussianStrings) "Попробуйте другой жанр" else carContext.getString(R.string.try_another_genre))
                    .build()
            )

            return ListTemplate.Builder()
                .setTitle(if (useRussianStrings) "$genre по странам" else carContext.getString(R.string.genre_by_countries, genre))
                .setHeaderAction(Action.BACK)
                .setSingleList(listBuilder.build())
                .build()
        }

        val sectionedBuilder = SectionedItemTemplate.Builder()
        val headerBuilder = Header.Builder()
            .setStartHeaderAction(Action.BACK)
            .setTitle(if (useRussianStrings) "$genre по странам" else carContext.getString(R.string.genre_by_countries, genre))

        sectionedBuilder.setHeader(headerBuilder.build())

        // One snapshot per render, so every tile in the same template is marked against the same
        // playing station and favorite set.
        val currentSnapshot = radioPlayerManager.state.value
        val currentUuid = currentSnapshot.currentStation?.stationuuid
        val favoriteIds = radioPlayerManager.favoritesManager.getFavorites().map { it.stationuuid }.toSet()

        // Countries with an empty list are skipped; the network path can add the user's country
        // with no stations.
        countriesToShow.forEach { country ->
            if (country.stations.isNotEmpty()) {
                val sectionBuilder = GridSection.Builder()
                    .setTitle("${country.flagEmoji} ${country.name}")

                // At most 12 station tiles per country. For example, a country with 15 stations
                // gets 12 tiles plus an "all stations" tile reading 15, and one with exactly 12
                // gets no extra tile.
                country.stations.take(12).forEach { station ->
                    sectionBuilder.addItem(buildStationGridItem(station, currentUuid, favoriteIds.contains(station.stationuuid)))
                }

                if (country.stations.size > 12) {
                    val showAllItem = GridItem.Builder()
                        .setTitle(if (useRussianStrings) "👉 Все станции ${country.name}" else carContext.getString(R.string.all_stations_in, country.name))
                        .setText(if (useRussianStrings) "${country.stations.size} станций" else carContext.getString(R.string.stations_count, country.stations.size))
                        .setImage(fallbackIcon(), GridItem.IMAGE_TYPE_ICON)
                        .setOnClickListener {
                            // Opens the per-country screen with the full station list, not only
                            // the 12 shown here.
                            screenManager.push(
                                GenreCountryStationsAutoScreen(
                                    carContext,
                                    radioPlayerManager,
                                    genre,
                                    country.code,
                                    country.name,
                                    country.flagEmoji,
                                    country.stations,
                                    useRussianStrings
                                )
                            )
                        }
                        .build()
                    sectionBuilder.addItem(showAllItem)
                }

                sectionedBuilder.addSection(sectionBuilder.build())
            }
        }

        // Shown only after at least one country has arrived and while the load is still running,
        // so new sections appear above a trailing loading tile.
        if (!isAllLoaded && countriesData.isNotEmpty()) {
            val loadingSection = GridSection.Builder()
                .setTitle(if (useRussianStrings) "⏳ Загрузка..." else carContext.getString(R.string.loading))
                .addItem(
                    GridItem.Builder()
                        .setTitle(if (useRussianStrings) "Загружаются станции..." else carContext.getString(R.string.loading_stations))
                        .setImage(fallbackIcon(), GridItem.IMAGE_TYPE_ICON)
                        .build()
                )
            sectionedBuilder.addSection(loadingSection.build())
        }

        return sectionedBuilder.build()
    }

    /**
     * Fallback for hosts below API level 18: no per-station tiles, only one row per country that
     * opens the per-country screen, plus the same loading and empty states as the grid.
     */
    private fun createCountriesListTemplate(): Template {
        val countriesToShow = if (loadedCountries.isNotEmpty()) loadedCountries else countriesData

        val listBuilder = ItemList.Builder()

        if (isLoading && countriesToShow.isEmpty()) {
            listBuilder.addItem(
                androidx.car.app.model.Row.Builder()
                    .setTitle(if (useRussianStrings) "⏳ Загрузка станций..." else carContext.getString(R.string.loading_stations))
                    .addText(genre)
                    .build()
            )
        } else if (countriesToShow.isEmpty()) {
            listBuilder.addItem(
                androidx.car.app.model.Row.Builder()
                    .setTitle(if (useRussianStrings) "📭 Нет станций в жанре $genre" else carContext.getString(R.string.no_stations_in_genre, genre))
                    .addText(if (useRussianStrings) "Попробуйте другой жанр" else carContext.getString(R.string.try_another_genre))
                    .build()
            )
        } else {
            countriesToShow.forEach { country ->
                if (country.stations.isNotEmpty()) {
                    listBuilder.addItem(
                        androidx.car.app.model.Row.Builder()
                            .setTitle("${country.flagEmoji} ${country.name}")
                            .addText(if (useRussianStrings) "${country.stations.size} станций" else carContext.getString(R.string.stations_count, country.stations.size))
                            .setOnClickListener {
                                screenManager.push(
                                    GenreCountryStationsAutoScreen(
                                        carContext,
                                        radioPlayerManager,
                                        genre,
                                        country.code,
                                        country.name,
                                        country.flagEmoji,
                                        country.stations,
                                        useRussianStrings
                                    )
                                )
                            }
                            .build()
                    )
                }
            }

            // Same rule as the grid's loading section: countries are already listed but the load
            // has not finished.
            if (!isAllLoaded && countriesData.isNotEmpty()) {
                listBuilder.addItem(
                    androidx.car.app.model.Row.Builder()
                        .setTitle(if (useRussianStrings) "⏳ Загрузка дополнительных станций..." else carContext.getString(R.string.loading_additional_stations))
                        .build()
                )
            }
        }

        return ListTemplate.Builder()
            .setTitle(if (useRussianStrings) "$genre по странам" else carContext.getString(R.string.genre_by_countries, genre))
            .setHeaderAction(Action.BACK)
            .setSingleList(listBuilder.build())
            .build()
    }

    /**
     * The playing marker wins over the favorite marker. The limit of 40 characters is applied
     * after the prefix, so a playing station with a 45-character name shows "▶ " plus its first 38
     * characters.
     */
    private fun buildStationGridItem(station: RadioStation, currentUuid: String?, isFavorite: Boolean): GridItem {
        val safeName = station.name.takeIf { it.isNotBlank() }
            ?: if (useRussianStrings) "Станция" else carContext.getString(R.string.unknown_station)
        val title = when {
            currentUuid == station.stationuuid -> "▶ $safeName"
            isFavorite -> "⭐ $safeName"
            else -> safeName
        }.take(40)

        // Only the playing station's text changes; every other tile shows its country field, or
        // nothing when that field is null.
        val text = when {
            currentUuid == station.stationuuid -> if (useRussianStrings) "Сейчас играет" else carContext.getString(R.string.now_playing)
            else -> station.country ?: ""
        }

        return GridItem.Builder()
            .setTitle(title)
            .setText(text)
            .setImage(getStationIcon(station), GridItem.IMAGE_TYPE_LARGE)
            .setOnClickListener { playOnly(station) }
            .build()
    }

    /**
     * Stations with no URL do nothing when tapped. The playlist is the station's country list when
     * it can be found in countriesData, so next and previous stay within that country.
     */
    private fun playOnly(station: RadioStation) {
        if (station.url.isNullOrBlank()) return

        // Found by list equality of RadioStation, so a station not present in countriesData leaves
        // the playlist as it was.
        val sourceCountry = countriesData.find { country ->
            country.stations.contains(station)
        }

        val sourceStations = sourceCountry?.stations ?: emptyList()

        if (sourceStations.isNotEmpty()) {
            radioPlayerManager.setNavigationPlaylistFromAuto(
                sourceStations,
                NavigationPlaylistManager.PlaylistSource.GENRE,
                genre
            )
        }

        radioPlayerManager.playStation(station)
        // Redraws at once so the ▶ marker moves without waiting for the state observer.
        invalidate()
    }

    /**
     * Always returns at once: a cached icon if present, otherwise the fallback icon while a
     * download runs in the background. The downloaded icon appears on the next redraw. Every
     * render that misses the cache for a station with a favicon starts another download.
     */
    private fun getStationIcon(station: RadioStation): CarIcon {
        iconCache[station.stationuuid]?.let { return it }

        station.favicon?.takeIf { it.isNotBlank() }?.let { url ->
            scope.launch {
                val icon = loadIconAsync(url)
                icon?.let {
                    iconCache[station.stationuuid] = it
                    scheduleIconRefresh()
                }
            }
        }

        return fallbackIcon()
    }

    /**
     * Debounce: each new icon cancels the pending redraw and schedules another 350 ms later, so a
     * burst of icons arriving within that window causes a single invalidate().
     */
    private fun scheduleIconRefresh() {
        iconRefreshJob?.cancel()
        iconRefreshJob = scope.launch {
            delay(350)
            invalidate()
        }
    }

    /**
     * Returns null on any failure so the caller keeps the fallback icon. allowHardware(false) is
     * needed because a hardware bitmap cannot be drawn onto the software Canvas used below.
     */
    private suspend fun loadIconAsync(url: String): CarIcon? {
        return withContext(Dispatchers.IO) {
            try {
                val context = carContext.applicationContext
                // Falls back to a fresh loader only if reading the shared application loader
                // throws.
                val imageLoader = try {
                    RadioApplication.imageLoader
                } catch (e: Exception) {
                    ImageLoader.Builder(context).crossfade(false).build()
                }
                val request = ImageRequest.Builder(context)
                    .data(url)
                    .size(128, 128)
                    .allowHardware(false)
                    .build()

                val result = imageLoader.execute(request)
                // A request that produced no drawable, such as an error result, yields null and
                // nothing is cached.
                val drawable = result.drawable ?: return@withContext null

                // The drawable is rasterised at 128 x 128, the same size the request asked for, so
                // every grid icon has the same size.
                val bitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                drawable.setBounds(0, 0, 128, 128)
                drawable.draw(canvas)

                CarIcon.Builder(IconCompat.createWithBitmap(bitmap)).build()
            } catch (_: Exception) {
                null
            }
        }
    }

    /**
     * A fresh CarIcon is built on each call from a system drawable that is always present.
     */
    private fun fallbackIcon(): CarIcon =
        CarIcon.Builder(IconCompat.createWithResource(carContext, android.R.drawable.ic_menu_agenda)).build()

    /**
     * Fast path on screen creation: reuse the stored country codes for this genre when they are
     * fresh, re-looking up each country's stations. Otherwise, or on any exception, start a full
     * loadCountries.
     */
    private suspend fun restoreFromCache() {
        try {
            val countryCodes = storageManager.getCountryGenreList(genre)
            val cacheTime = storageManager.getCountryGenreCacheTime(genre)
            val now = System.currentTimeMillis()

            // Fresh means a non-empty list stored less than 86,400,000 ms (24 hours) ago. A list
            // written 25 hours ago is stale and triggers a full load.
            val isFresh = countryCodes != null && countryCodes.isNotEmpty() && (now - cacheTime) < 24 * 60 * 60 * 1000L

            if (isFresh && countryCodes != null) {
                // Stations come from loadGenreStationsForCountry. Codes whose filtered lookup is
                // empty are dropped.
                val restored = countryCodes.mapNotNull { code ->
                    val stations = loadGenreStationsForCountry(code)
                    if (stations.isNotEmpty()) {
                        CountryData(code, getCountryName(code), getFlagEmoji(code), stations)
                    } else null
                }

                // If every stored country now yields no genre stations, control falls through to a
                // full load.
                if (restored.isNotEmpty()) {
                    countriesData = restored
                    loadedCountries.clear()
                    loadedCountries.addAll(restored)
                    isAllLoaded = true
                    isLoading = false
                    isLoadingStarted = false
                    storageManager.saveCountryGenreList(genre, countryCodes)
                    invalidate()
                    return
                }
            }

            // The isLoadingStarted check stops this from starting a second load if one is already
            // running.
            if (countriesData.isEmpty() && !isLoadingStarted) {
                isLoading = true
                isLoadingStarted = true
                loadCountries()
            }
        } catch (e: Exception) {
            // If loadCountries itself threw, isLoadingStarted is already true, so the catch does
            // not run it again.
            if (countriesData.isEmpty() && !isLoadingStarted) {
                isLoading = true
                isLoadingStarted = true
                loadCountries()
            }
        }
    }

    /**
     * True only for exactly two uppercase letters that are listed in BASE_COUNTRIES. For example
     * "DE" passes if listed, while "de" and "Rock" fail.
     */
    private fun isCountryCode(code: String): Boolean {
        return code.length == 2 && code.all { it.isLetter() && it.isUpperCase() } &&
                code.uppercase() in BASE_COUNTRIES
    }

    /**
     * Tries three things in order: the fresh stored country list, the single-country case when
     * genre is a country code, and a network build in loadJob. Each path that finishes sets
     * isAllLoaded, clears isLoading and isLoadingStarted, removes the loading key and redraws.
     */
    private suspend fun loadCountries() {
        val loadingKey = "countries_$genre"

        // Blocks while another screen holds this genre's key. That screen saves its country list
        // when done, so the waiting screen usually takes the cached path below.
        while (loadingKeys.contains(loadingKey)) delay(500)

        val currentTime = System.currentTimeMillis()
        val cachedCountries = storageManager.getCountryGenreList(genre)
        val cacheTime = storageManager.getCountryGenreCacheTime(genre)

        if (cachedCountries != null && cachedCountries.isNotEmpty()) {
            val cacheAge = currentTime - cacheTime
            // Same 24-hour window as restoreFromCache.
            if (cacheAge < 24 * 60 * 60 * 1000) {
                val countries = cachedCountries.mapNotNull { code ->
                    val stations = loadGenreStationsForCountry(code)
                    if (stations.isNotEmpty()) {
                        CountryData(
                            code = code,
                            name = getCountryName(code),
                            flagEmoji = getFlagEmoji(code),
                            stations = stations
                        )
                    } else null
                }

                if (countries.isNotEmpty()) {
                    countriesData = countries
                    loadedCountries.clear()
                    loadedCountries.addAll(countriesData)
                    isAllLoaded = true
                    isLoading = false
                    isLoadingStarted = false
                    loadingKeys.remove(loadingKey)
                    invalidate()
                    return
                }
            }
        }

        // Another path, such as restoreFromCache, may have filled the data while this one was
        // waiting; in that case nothing more is loaded.
        if (countriesData.isNotEmpty()) return

        // A genre that is a country code shows just that country with all its stations, and stores
        // a one-element list so later screens take the cached path.
        if (isCountryCode(genre)) {
            val stations = loadStationsForCountry(genre)
            if (stations.isNotEmpty()) {
                val data = CountryData(
                    code = genre,
                    name = getCountryName(genre),
                    flagEmoji = getFlagEmoji(genre),
                    stations = stations
                )
                loadedCountries.clear()
                loadedCountries.add(data)
                countriesData = loadedCountries.toList()
                storageManager.saveCountryGenreList(genre, listOf(genre))
                isAllLoaded = true
                isLoading = false
                isLoadingStarted = false
                loadingKeys.remove(loadingKey)
                invalidate()
                return
            }
        }

        // Marks the genre as loading for other screens and clears partial results so the
        // progressive list starts empty.
        isLoading = true
        isLoadingStarted = true
        loadingKeys.add(loadingKey)
        loadedCountries.clear()
        isAllLoaded = false

        // Cancels a previous network build before starting a new one, so two builds cannot append
        // to loadedCountries at the same time.
        loadJob?.cancel()
        loadJob = scope.launch {
            try {
                val allStations = mutableListOf<RadioStation>()
                // Source 1 is the "all" genres cache, matched by genre name ignoring case.
                val genresCache = storageManager.getGenresCache("all")
                val cachedStations = genresCache?.find { it.genre.equals(genre, ignoreCase = true) }?.stations

                if (!cachedStations.isNullOrEmpty()) {
                    allStations.addAll(cachedStations)
                }

                // Source 2, used only if source 1 is empty: every BASE_COUNTRIES country's
                // stations, kept when the tags contain the genre as a substring ignoring case.
                // "rock" matches the tags "Classic Rock,pop".
                if (allStations.isEmpty()) {
                    val apiStations = withContext(Dispatchers.IO) {
                        BASE_COUNTRIES.flatMap { code -> loadStationsForCountry(code) }
                            .filter { it.tags?.contains(genre, ignoreCase = true) == true }
                    }
                    allStations.addAll(apiStations)
                }

                // Source 3, used only if both earlier sources are empty: favorites whose tags
                // contain the genre.
                if (allStations.isEmpty()) {
                    val favorites = radioPlayerManager.favoritesManager.getFavorites()
                    allStations.addAll(favorites.filter { it.tags?.contains(genre, ignoreCase = true) == true })
                }

                // Nothing found anywhere: finish with an empty result, which the templates draw as
                // "no stations".
                if (allStations.isEmpty()) {
                    countriesData = emptyList()
                    isAllLoaded = true
                    isLoading = false
                    isLoadingStarted = false
                    loadingKeys.remove(loadingKey)
                    invalidate()
                    return@launch
                }

                // Stations without a country code are dropped, and codes are uppercased so "us"
                // and "US" land in one group.
                val stationsByCountry = allStations
                    .filter { !it.countrycode.isNullOrBlank() }
                    .groupBy { it.countrycode!!.uppercase() }
                    .toMutableMap()

                // Forces the user's country in with an empty list so it is listed first and gets a
                // server top-up below.
                if (!stationsByCountry.containsKey(userCountry)) {
                    stationsByCountry[userCountry] = emptyList()
                }

                // Countries listed neither in the user's language list nor in BASE_COUNTRIES are
                // dropped here.
                val orderedCountryCodes = getOrderedCountries(stationsByCountry.keys)
                val collectedCountryCodes = mutableListOf<String>()

                for (code in orderedCountryCodes) {
                    var stations = stationsByCountry[code] ?: emptyList()

                    // Countries with fewer than 20 stations are topped up from the server,
                    // skipping UUIDs already present. For example, 5 stations plus 20 fetched, 3
                    // of them already present, gives 22.
                    if (stations.isEmpty() || stations.size < 20) {
                        val additionalStations = loadFirstPageStationsForCountryAndGenre(code, genre)
                        if (additionalStations.isNotEmpty()) {
                            val existingUuids = stations.map { it.stationuuid }.toSet()
                            stations = stations + additionalStations.filter { it.stationuuid !in existingUuids }
                        }
                    }

                    // Added even when the list is still empty; the templates skip such countries
                    // and restoreFromCache drops them later.
                    loadedCountries.add(
                        CountryData(
                            code = code,
                            name = getCountryName(code),
                            flagEmoji = getFlagEmoji(code),
                            stations = stations.sortedByDescending { it.votes }
                        )
                    )

                    // Publishes a snapshot and redraws after each country, so sections appear one
                    // by one while later countries are still loading.
                    countriesData = loadedCountries.toList()
                    collectedCountryCodes.add(code)
                    invalidate()
                }

                // The saved codes include countries that ended with no stations; the cached paths
                // re-check and drop them.
                if (collectedCountryCodes.isNotEmpty()) {
                    storageManager.saveCountryGenreList(genre, collectedCountryCodes)
                }
            } catch (_: Exception) {
            }

            // Runs after both success and a swallowed exception, so the loading state always ends
            // and the key is released.
            isAllLoaded = true
            isLoading = false
            isLoadingStarted = false
            loadingKeys.remove(loadingKey)
            invalidate()
        }
    }

    /**
     * First page of at most 20 stations for a country and genre from the server. A null response
     * or any exception gives an empty list.
     */
    private suspend fun loadFirstPageStationsForCountryAndGenre(countryCode: String, genre: String): List<RadioStation> {
        return withContext(Dispatchers.IO) {
            try {
                val api = MyServerApi(carContext.applicationContext)
                api.getStationsByCountryAndGenreFull(countryCode, genre, 0, 20)?.stations ?: emptyList()
            } catch (_: Exception) {
                emptyList()
            }
        }
    }

    // A country's stations kept only when their tags match the genre (all of them when the genre
    // is a country code), as a restored country list shows them.
    private suspend fun loadGenreStationsForCountry(countryCode: String): List<RadioStation> =
        loadStationsForCountry(countryCode).filter { isCountryCode(genre) || it.tags?.contains(genre, ignoreCase = true) == true }

    /**
     * The per-country cache is used when non-empty. Otherwise the first 20 stations come from the
     * server and are cached only when non-empty, so an empty country is asked for again next time.
     */
    private suspend fun loadStationsForCountry(countryCode: String): List<RadioStation> {
        return withContext(Dispatchers.IO) {
            try {
                val cached = storageManager.getCountryStationsCache(countryCode)
                if (!cached.isNullOrEmpty()) {
                    return@withContext cached
                }
                val api = MyServerApi(carContext.applicationContext)
                val stations = api.getStationsByCountry(countryCode, 0, 20)
                if (stations.isNotEmpty()) {
                    storageManager.saveCountryStationsCache(countryCode, stations)
                }
                stations
            } catch (_: Exception) {
                emptyList()
            }
        }
    }

    /**
     * Order: the user's country first (always, when called from loadCountries, since its code was
     * forced into the keys), then the user's language countries in list order, then the rest in
     * BASE_COUNTRIES order. For example, user DE, language german and keys {US, AT, DE, FR} give
     * DE, AT, then US and FR in BASE_COUNTRIES order when listed there.
     */
    private fun getOrderedCountries(countryCodes: Set<String>): List<String> {
        val countriesByLang = getCountriesByLanguage(userLanguage)
        val ordered = mutableListOf<String>()

        if (userCountry in countryCodes || BASE_COUNTRIES.contains(userCountry)) {
            ordered.add(userCountry)
        }

        countriesByLang.forEach { code ->
            if (code != userCountry && code in countryCodes) {
                ordered.add(code)
            }
        }

        BASE_COUNTRIES.forEach { code ->
            if (code in countryCodes && code !in ordered) {
                ordered.add(code)
            }
        }

        return ordered
    }

    /**
     * Language name, compared in lowercase, to its preferred country codes. Unknown languages give
     * an empty list, so only the user's country and BASE_COUNTRIES order apply.
     */
    private fun getCountriesByLanguage(language: String): List<String> {
        return when (language.lowercase()) {
            "english" -> listOf("US", "GB", "AU", "CA", "NZ", "IE", "ZA", "IN")
            "spanish" -> listOf("ES", "MX", "AR", "CO", "PE", "VE", "CL", "EC")
            "german" -> listOf("DE", "AT", "CH", "LI")
            "french" -> listOf("FR", "BE", "CH", "CA", "LU")
            "italian" -> listOf("IT", "CH", "SM")
            "portuguese" -> listOf("PT", "BR", "AO", "MZ")
            "russian" -> listOf("RU", "UA", "BY", "KZ", "KG", "MD", "AM", "AZ")
            "arabic" -> listOf("SA", "AE", "EG", "IQ", "JO", "KW", "LB", "OM", "QA", "SY")
            "turkish" -> listOf("TR", "CY")
            "japanese" -> listOf("JP")
            "korean" -> listOf("KR")
            "chinese" -> listOf("CN", "TW", "HK", "SG")
            "dutch" -> listOf("NL", "BE")
            "polish" -> listOf("PL")
            "hindi" -> listOf("IN")
            else -> emptyList()
        }
    }

    /**
     * Fixed English names, compared in uppercase so "de" gives Germany. Unlisted codes are shown
     * as the code itself.
     */
    private fun getCountryName(code: String): String {
        return when (code.uppercase()) {
            "US" -> "USA"
            "GB" -> "United Kingdom"
            "AU" -> "Australia"
            "CA" -> "Canada"
            "DE" -> "Germany"
            "FR" -> "France"
            "IT" -> "Italy"
            "ES" -> "Spain"
            "BR" -> "Brazil"
            "MX" -> "Mexico"
            "RU" -> "Russia"
            "UA" -> "Ukraine"
            "KZ" -> "Kazakhstan"
            "BY" -> "Belarus"
            "PL" -> "Poland"
            "TR" -> "Turkey"
            "SA" -> "Saudi Arabia"
            "AE" -> "UAE"
            "EG" -> "Egypt"
            "IN" -> "India"
            "CN" -> "China"
            "JP" -> "Japan"
            "KR" -> "Korea"
            "NL" -> "Netherlands"
            "BE" -> "Belgium"
            "PT" -> "Portugal"
            "AR" -> "Argentina"
            "ZA" -> "South Africa"
            else -> code
        }
    }

    private fun getFlagEmoji(code: String): String {
        // Maps each letter of the code to its regional indicator symbol
        return try {
            // For example "DE": 'D' is 0x44, 0x44 - 0x41 + 0x1F1E6 = 0x1F1E9, and 'E' gives
            // 0x1F1EA; together they form the German flag.
            String(Character.toChars(code[0].uppercaseChar().code - 0x41 + 0x1F1E6)) +
                    String(Character.toChars(code[1].uppercaseChar().code - 0x41 + 0x1F1E6))
        } catch (_: Exception) {
            "🏳️"
        }
    }

    /**
     * Russian unit abbreviations at four scales. For example 1500 gives "1с 500мс" and 61500 gives
     * "1м 1с", since the remaining milliseconds are dropped above one minute.
     */
    private fun formatDuration(ms: Long): String {
        return when {
            ms < 1000 -> "${ms}мс"
            ms < 60000 -> "${ms/1000}с ${ms%1000}мс"
            ms < 3600000 -> "${ms/60000}м ${(ms%60000)/1000}с"
            else -> "${ms/3600000}ч ${(ms%3600000)/60000}м"
        }
    }
}
