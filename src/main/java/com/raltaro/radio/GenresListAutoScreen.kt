/*
 * Shows a car screen that lists radio genres and opens a follow-up screen for the one the user
 * picks. A coroutine fills the list from the storage manager, falling back first to the stored
 * genre cache and then to a built-in list, and calls invalidate() so onGetTemplate redraws. Cached
 * genres, their timestamp and the detected country live in the companion object, so every instance
 * of this screen shares them. init detects the country and starts watching the player, onStop
 * cancels both jobs, and onStart restarts the watcher.
 */
package com.raltaro.radio

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.lifecycle.DefaultLifecycleObserver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

class GenresListAutoScreen(
    carContext: CarContext,
    private val radioPlayerManager: RadioPlayerManager,
    private val useRussianStrings: Boolean = false
) : Screen(carContext) {

    // Мониторинг состояния плеера.
    // В DefaultLifecycleObserver.onStop() мы ОБЯЗАТЕЛЬНО отменяем эту Job.
    private var stateObserveJob: Job? = null
    
    private var genres = emptyList<String>()
    /**
     * Starts true so the first template shows the loading row; a forced load ignores this flag.
     */
    private var isLoading = true
    
    /**
     * Runs on the main thread, so invalidate() and the genre fields are touched from one thread;
     * SupervisorJob keeps one failed child from cancelling the other.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var loadJob: Job? = null
    private val storageManager = radioPlayerManager.storageManager

    /**
     * CACHE_DURATION is in milliseconds, so a cached list counts as fresh for 30 seconds after
     * cacheTime.
     */
    companion object {
        private const val CACHE_DURATION = 30000L 
        private var cachedGenres: List<String>? = null
        private var cacheTime: Long = 0L
        /**
         * Keeps "US" when detection fails; loadGenres adds no country entry for "US".
         */
        private var userCountry: String = "US"
        private var userLanguage: String = "english"
        
        /**
         * Lets other code replace the shared list and resets its age to zero.
         */
        fun updateGenreCache(genres: List<String>) {
            cachedGenres = genres
            cacheTime = System.currentTimeMillis()
        }
    }
    
    init {
        // Детектим страну синхронно
        try {
            // If either call throws, the previous companion values stay, which are the defaults or
            // an earlier screen's detection.
            userCountry = CountryDetector.getCountrySync(carContext.applicationContext)
            userLanguage = CountryDetector.getLanguageByCountry(userCountry)
        } catch (e: Exception) {}

        // Подписываемся на изменения состояния плеера
        stateObserveJob = observeState()
        
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: androidx.lifecycle.LifecycleOwner) {
                // Подписка в блоке init; после onStop подписываемся заново
                if (stateObserveJob == null) {
                    stateObserveJob = observeState()
                }
            }
            // Both jobs are cancelled and cleared; the observer is started in init and restarted in onStart.
            override fun onStop(owner: androidx.lifecycle.LifecycleOwner) {
                // Отписываемся и отменяем загрузку
                stateObserveJob?.cancel()
                stateObserveJob = null
                loadJob?.cancel()
                loadJob = null
            }
            override fun onResume(owner: androidx.lifecycle.LifecycleOwner) {
            }
            override fun onPause(owner: androidx.lifecycle.LifecycleOwner) {
            }
        })
        
    }
    
    /**
     * While genres is empty, every redraw starts a forced load, and that load cancels the one
     * before it.
     */
    override fun onGetTemplate(): Template {
        if (genres.isEmpty()) {
            loadGenres(force = true)
        }
        
        val listBuilder = ItemList.Builder()
        
        if (isLoading) {
            listBuilder.addItem(
                Row.Builder()
                    .setTitle(if (useRussianStrings) "Загрузка жанров..." else carContext.getString(R.string.loading_genres))
                    .build()
            )
        } else if (genres.isEmpty()) {
            listBuilder.addItem(
                Row.Builder()
                    .setTitle(if (useRussianStrings) "Нет доступных жанров" else carContext.getString(R.string.no_available_genres))
                    .build()
            )
        } else {
            // Lowercased once so the membership test below ignores case.
            val groupedGenres = com.raltaro.radio.GROUPED_GENRES.map { it.lowercase() }
            
            genres.forEach { genre ->
                val genreName = genre
                // For example, "de" has length 2 and "DE" is in BASE_COUNTRIES, so it is shown as
                // "📍 de"; "rock" fails the length test.
                val isCountry = genreName.length == 2 && genreName.uppercase() in BASE_COUNTRIES
                val isGrouped = genreName.lowercase() in groupedGenres
                val genreDisplayName = if (isCountry) "📍 $genreName" else genreName
                listBuilder.addItem(
                    Row.Builder()
                        .setTitle(genreDisplayName)
                        .setOnClickListener { 
                            when {
                                // Country codes and grouped genres open a screen of countries for
                                // that genre; other genres open their station list directly.
                                isCountry || isGrouped -> {
                                    screenManager.push(
                                        GenreCountriesAutoScreen(carContext, radioPlayerManager, genre, useRussianStrings = useRussianStrings)
                                    )
                                }
                                else -> {
                                    screenManager.push(
                                        GenreAutoScreen(carContext, radioPlayerManager, genre, 0, useRussianStrings)
                                    )
                                }
                            }
                        }
                        .build()
                )
            }
        }
        
        return ListTemplate.Builder()
            .setTitle(if (useRussianStrings) "🎵 Жанры" else carContext.getString(R.string.genres))
            .setHeaderAction(Action.BACK)
            .setSingleList(listBuilder.build())
            .build()
    }
    
    /**
     * Maps state to a pair of station id and playing flag, so only a change in either one triggers
     * a redraw; changes in other state fields do not.
     */
    private fun observeState(): Job = scope.launch {
        radioPlayerManager.state
            .map { state -> Pair(state.currentStation?.stationuuid, state.isPlaying) }
            .distinctUntilChanged()
            .collect {
                invalidate()
            }
    }

    /**
     * Without force, a cache younger than CACHE_DURATION is used with no coroutine; with force,
     * the cache is skipped and a new load always starts.
     */
    private fun loadGenres(force: Boolean = false) {
        val now = System.currentTimeMillis()
        
        if (!force) {
            cachedGenres?.let { cached ->
                if (now - cacheTime < CACHE_DURATION) {
                    genres = cached
                    isLoading = false
                    return
                }
            }
        }
        
        // A non-forced call does not start a second load while one is already marked as loading.
        if (isLoading && !force) return
        
        isLoading = true
        loadJob?.cancel()
        loadJob = scope.launch {
            try {
                var allGenres = emptyList<String>()
                
                // Sources are tried in order: active genres, then the stored genre cache, then the
                // first 10 of fullGenreList, each only if the one before gave nothing.
                val activeGenres = storageManager.getActiveGenres()
                if (activeGenres.isNotEmpty()) {
                    allGenres = activeGenres
                }
                
                if (allGenres.isEmpty()) {
                    val genresCache = storageManager.getGenresCache()
                    if (genresCache != null && genresCache.isNotEmpty()) {
                        allGenres = genresCache.map { item -> item.genre }
                    }
                }
                
                if (allGenres.isEmpty()) {
                    allGenres = com.raltaro.radio.fullGenreList.take(10)
                }
                
                // For example, a country of "DE" with genres ["rock", "pop"] gives ["DE", "rock",
                // "pop"]; if "de" is already present, the list stays as it is.
                if (userCountry.isNotEmpty() && userCountry != "US") {
                    if (!allGenres.any { genre -> genre.equals(userCountry, ignoreCase = true) }) {
                        allGenres = listOf(userCountry) + allGenres
                    }
                }
                
                genres = allGenres.distinct()
                // Timestamped with the time captured before loading, so the cache ages from when
                // the load began.
                cachedGenres = genres
                cacheTime = now
                isLoading = false
                invalidate()
                
            } catch (e: Exception) {
                // On failure, the first 10 grouped genres are shown and the shared cache is left
                // unchanged.
                genres = com.raltaro.radio.GROUPED_GENRES.take(10)
                isLoading = false
                invalidate()
            }
        }
    }
}
