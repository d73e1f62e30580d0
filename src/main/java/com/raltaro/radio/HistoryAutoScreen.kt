/*
 * Shows up to 20 recently played stations as a car-screen list and marks the one the player
 * reports as current. On construction it gives that same slice to the player manager as the
 * HISTORY navigation playlist. It then starts a coroutine that redraws the screen whenever the
 * current station id or the playing flag changes. Lifecycle callbacks stop that observer on stop,
 * relaunch it on start and cancel the whole scope on destroy. Rows start with a stock icon;
 * favicons load through Coil off the main thread, go into a shared cache keyed by station uuid,
 * and trigger another redraw.
 */
package com.raltaro.radio

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.CarIcon
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.LifecycleOwner
import com.raltaro.radio.data.RadioStation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * Recently played stations list for the car screen.
 */
class HistoryAutoScreen(
    carContext: CarContext,
    private val radioPlayerManager: RadioPlayerManager,
    private val useRussianStrings: Boolean = false
) : Screen(carContext) {

    companion object {
        /**
         * Shared by every instance of this screen, so icons loaded once stay available when the
         * screen is opened again. Writes happen on the Main dispatcher, after the IO work in
         * loadIconAsync has returned.
         */
        private val iconCache = mutableMapOf<String, CarIcon>()
    }

    /**
     * SupervisorJob keeps a failing icon load from cancelling the state observer. Main makes
     * invalidate run on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val storageManager: StorageManager = radioPlayerManager.storageManager
    /**
     * Read once at construction, so stations played while this screen is open do not appear until
     * it is recreated.
     */
    private val recentStations: List<RadioStation> = storageManager.getRecentStations()
    private var stateObserveJob: Job? = null

    init {
        // Must stay equal to the limit in onGetTemplate, so that the navigation playlist and the
        // rows shown hold the same stations in the same order.
        val maxStations = 20
        val playlist = recentStations.take(maxStations)
        // With an empty history, whatever navigation playlist was set before stays in place.
        if (playlist.isNotEmpty()) {
            radioPlayerManager.setNavigationPlaylistFromAuto(
                playlist,
                NavigationPlaylistManager.PlaylistSource.HISTORY,
                if (useRussianStrings) "История" else carContext.getString(R.string.recent)
            )
        }

        // Started here, so the null check in onStart keeps the first start from launching a second
        // collector.
        stateObserveJob = observeState()

        lifecycle.addObserver(object : androidx.lifecycle.DefaultLifecycleObserver {
            override fun onCreate(owner: LifecycleOwner) { super.onCreate(owner) }
            override fun onDestroy(owner: LifecycleOwner) {
                super.onDestroy(owner)
                // Stops the state observer and any pending favicon loads together.
                scope.cancel()
            }
            override fun onPause(owner: LifecycleOwner) { super.onPause(owner) }
            override fun onResume(owner: LifecycleOwner) { super.onResume(owner) }
            override fun onStart(owner: LifecycleOwner) {
                super.onStart(owner)
                if (stateObserveJob == null) stateObserveJob = observeState()
            }
            // After stop the list no longer redraws on player changes until the screen starts
            // again and the observer is relaunched.
            override fun onStop(owner: LifecycleOwner) {
                stateObserveJob?.cancel()
                stateObserveJob = null
            }
        })
    }

    /**
     * Only a change in the (station uuid, isPlaying) pair causes a redraw. For example, going from
     * (a, true) to (a, false) redraws, while an update that changes other state fields does not.
     * The first value collected also triggers an invalidate.
     */
    private fun observeState(): Job = scope.launch {
        radioPlayerManager.state
            .map { playerState -> playerState.currentStation?.stationuuid to playerState.isPlaying }
            .distinctUntilChanged()
            .collect { invalidate() }
    }

    override fun onGetTemplate(): Template {
        val itemListBuilder = ItemList.Builder()
        val maxStations = 20
        val playlist = recentStations.take(maxStations)
        // Read from the current state snapshot each time the template is built, not from the value
        // the observer collected.
        val currentStationId = radioPlayerManager.state.value.currentStation?.stationuuid

        if (playlist.isEmpty()) {
            val emptyTitle = if (useRussianStrings) "📋 История пуста" else carContext.getString(R.string.recent_empty)
            val emptySubtitle = if (useRussianStrings) "Слушайте станции, чтобы они появились здесь" else carContext.getString(R.string.listen_to_stations_to_see)
            itemListBuilder.addItem(
                Row.Builder()
                    .setTitle(emptyTitle)
                    .addText(emptySubtitle)
                    .build()
            )
        } else {
            playlist.forEachIndexed { _, station ->
                val stationTitle = station.name?.takeIf { it.isNotBlank() }
                    ?: if (useRussianStrings) "Станция" else carContext.getString(R.string.unknown_station)

                // When nothing is playing, currentStationId is null.
                val isCurrent = currentStationId == station.stationuuid
                val displayTitle = if (isCurrent) "▶ $stationTitle" else stationTitle
                val subtitle = if (isCurrent) {
                    if (useRussianStrings) "Сейчас играет" else carContext.getString(R.string.now_playing)
                } else ""

                // Non-current rows get an empty text line.
                itemListBuilder.addItem(
                    Row.Builder()
                        .setTitle(displayTitle)
                        .addText(subtitle)
                        .setImage(getStationIcon(station))
                        .setOnClickListener {
                            // The list is set again before playback, so navigation follows history
                            // even if another source replaced the playlist since init.
                            radioPlayerManager.setNavigationPlaylistFromAuto(
                                playlist,
                                NavigationPlaylistManager.PlaylistSource.HISTORY,
                                if (useRussianStrings) "История" else carContext.getString(R.string.recent)
                            )
                            radioPlayerManager.playStation(station)
                            // Redraws at once; the observer will invalidate again when the player
                            // state actually changes.
                            invalidate()
                        }
                        .build()
                )
            }
        }

        // The count is the number of rows shown. For example, 35 stored stations give "(20)".
        val title = if (useRussianStrings) {
            "📋 История (${playlist.size})"
        } else {
            "📋 ${carContext.getString(R.string.recent)} (${playlist.size})"
        }

        return ListTemplate.Builder()
            .setTitle(title)
            .setHeaderAction(Action.BACK)
            .setSingleList(itemListBuilder.build())
            .build()
    }

    private fun getStationIcon(station: RadioStation): CarIcon {
        val cachedIcon = iconCache[station.stationuuid]
        if (cachedIcon != null) return cachedIcon

        val faviconUrl = station.favicon
        if (!faviconUrl.isNullOrBlank()) {
            // Load the favicon in the background and redraw once it is cached
            scope.launch {
                val icon = loadIconAsync(faviconUrl)
                if (icon != null) {
                    iconCache[station.stationuuid] = icon
                    invalidate()
                }
            }
        }
        // Returned on every cache miss, including stations with a blank favicon, for which no load
        // starts.
        return CarIcon.Builder(IconCompat.createWithResource(carContext, android.R.drawable.ic_menu_agenda)).build()
    }

    private suspend fun loadIconAsync(url: String): CarIcon? {
        return withContext(Dispatchers.IO) {
            try {
                val imageLoader = RadioApplication.imageLoader
                val request = coil.request.ImageRequest.Builder(carContext)
                    .data(url)
                    .size(coil.size.Size(80, 80))
                    .build()
                val result = imageLoader.execute(request)
                // A null drawable gives a null icon. Otherwise the drawable is rasterised at its
                // intrinsic size into an ARGB_8888 bitmap.
                result.drawable?.let { drawable ->
                    val bitmap = android.graphics.Bitmap.createBitmap(
                        drawable.intrinsicWidth,
                        drawable.intrinsicHeight,
                        android.graphics.Bitmap.Config.ARGB_8888
                    )
                    val canvas = android.graphics.Canvas(bitmap)
                    drawable.setBounds(0, 0, canvas.width, canvas.height)
                    drawable.draw(canvas)
                    val iconCompat = IconCompat.createWithBitmap(bitmap)
                    CarIcon.Builder(iconCompat).build()
                }
            } catch (e: Exception) {
                null
            }
        }
    }
}
