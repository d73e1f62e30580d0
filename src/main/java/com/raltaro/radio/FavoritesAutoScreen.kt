/*
 * Shows the user's favorite radio stations as a car-screen list, marks the current station, and
 * starts playback when a row is tapped. A coroutine scope on the main thread watches the player
 * state and rebuilds the template when the current station or play state changes. Observation is
 * stopped in onStop and restarted in onStart, and the whole scope is cancelled on destroy. Station
 * icons start as a placeholder; a background load swaps in the favicon through a shared cache
 * followed by another rebuild.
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
import androidx.car.app.model.Template
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import coil.request.ImageRequest
import coil.size.Size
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

class FavoritesAutoScreen(
    carContext: CarContext,
    private val radioPlayerManager: RadioPlayerManager,
    private val useRussianStrings: Boolean = false
) : Screen(carContext) {

    /**
     * SupervisorJob keeps one failed icon load from cancelling the state observer or other loads,
     * and Main lets invalidate run on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Null means the state is not being observed; onStart uses that to decide whether to restart.
     */
    private var stateObserveJob: Job? = null
    /**
     * Read once at construction, so this list is what both the rows and the playlist registration
     * use for the whole life of the screen.
     */
    private val favorites = radioPlayerManager.favoritesManager.getFavorites()

    init {
        // An empty favorites list registers no navigation playlist.
        if (favorites.isNotEmpty()) {
            val title = if (useRussianStrings) "Избранное" else carContext.getString(R.string.favorites)
            radioPlayerManager.setNavigationPlaylistFromAuto(
                stations = favorites,
                source = NavigationPlaylistManager.PlaylistSource.FAVORITES,
                sourceLabel = title
            )
        }

        // Started here, so the first onStart finds a non-null job and does not start a second
        // collector.
        stateObserveJob = observeState()

        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onCreate(owner: LifecycleOwner) {
                super.onCreate(owner)
            }

            override fun onStart(owner: LifecycleOwner) {
                super.onStart(owner)
                // Only true after onStop has cleared the job; the extra invalidate picks up any
                // state change missed while stopped.
                if (stateObserveJob == null) {
                    stateObserveJob = observeState()
                    invalidate()
                }
            }

            override fun onResume(owner: LifecycleOwner) {
                super.onResume(owner)
            }

            override fun onPause(owner: LifecycleOwner) {
                super.onPause(owner)
            }

            override fun onStop(owner: LifecycleOwner) {
                // Until observation restarts in onStart, later state changes no longer invalidate this screen.
                stateObserveJob?.cancel()
                stateObserveJob = null
            }

            override fun onDestroy(owner: LifecycleOwner) {
                super.onDestroy(owner)
                // Cancelling the scope also ends any icon loads still running, so none of them
                // call invalidate on a destroyed screen.
                scope.cancel()
            }
        })
    }

    private fun observeState(): Job = scope.launch {
        // Only the current station id and the playing flag are compared, so other state changes do
        // not rebuild the list; toggling pause on the same station still does.
        radioPlayerManager.state
            .map { Pair(it.currentStation?.stationuuid, it.isPlaying) }
            .distinctUntilChanged()
            .collect {
                invalidate()
            }
    }

    override fun onGetTemplate(): Template {
        val currentStationId = radioPlayerManager.state.value.currentStation?.stationuuid

        val listBuilder = ItemList.Builder()

        if (favorites.isEmpty()) {
            listBuilder.addItem(
                Row.Builder()
                    .setTitle(if (useRussianStrings) "Нет избранных станций" else carContext.getString(R.string.favorites_empty))
                    .build()
            )
        } else {
            favorites.forEach { station ->
                val stationName = station.name?.takeIf { it.isNotBlank() }
                    ?: if (useRussianStrings) "Станция" else carContext.getString(R.string.unknown_station)
                // The marker depends only on the station id, so a paused current station still
                // shows it.
                val isPlaying = currentStationId == station.stationuuid
                val icon = getStationIcon(station)

                val rowBuilder = Row.Builder()
                    .setTitle(if (isPlaying) "▶ $stationName" else stationName)
                    .addText(if (isPlaying) (if (useRussianStrings) "Сейчас играет" else carContext.getString(R.string.now_playing)) else "")
                    .setImage(icon)

                // The favorites playlist is registered again before playing, so next/previous
                // follow this list even if another source was set since the screen opened.
                rowBuilder.setOnClickListener {
                    radioPlayerManager.setNavigationPlaylistFromAuto(
                        stations = favorites,
                        source = NavigationPlaylistManager.PlaylistSource.FAVORITES,
                        sourceLabel = if (useRussianStrings) "Избранное" else carContext.getString(R.string.favorites)
                    )
                    radioPlayerManager.playStation(station)
                    invalidate()
                }

                listBuilder.addItem(rowBuilder.build())
            }
        }

        return ListTemplate.Builder()
            .setTitle(if (useRussianStrings) "⭐ Избранное" else carContext.getString(R.string.favorites))
            .setHeaderAction(Action.BACK)
            .setSingleList(listBuilder.build())
            .build()
    }

    /**
     * A cache hit is returned directly; a miss returns the placeholder and, when there is a
     * favicon URL, loads it. A successful load is cached and triggers a rebuild, which then hits
     * the cache. A failed load stores nothing, so the next rebuild tries again.
     */
    private fun getStationIcon(station: RadioStation): CarIcon {
        val cachedIcon = iconCache[station.stationuuid]
        if (cachedIcon != null) {
            return cachedIcon
        }

        // Load the favicon in the background; the placeholder is shown until it arrives
        val faviconUrl = station.favicon
        if (!faviconUrl.isNullOrBlank()) {
            scope.launch {
                val icon = loadIconAsync(faviconUrl)
                if (icon != null) {
                    iconCache[station.stationuuid] = icon
                    invalidate()
                }
            }
        }

        return CarIcon.Builder(IconCompat.createWithResource(carContext, android.R.drawable.ic_menu_agenda)).build()
    }

    /**
     * Runs on IO and turns every exception into null, so callers only need to check for null.
     */
    private suspend fun loadIconAsync(url: String): CarIcon? = withContext(Dispatchers.IO) {
        try {
            val loader = RadioApplication.imageLoader
            val request = ImageRequest.Builder(carContext)
                .data(url)
                .size(Size(80, 80))
                .build()

            val result = loader.execute(request)
            val drawable = result.drawable ?: return@withContext null

            // A drawable with no intrinsic size gives a non-positive width or height here, which
            // makes createBitmap throw; the catch then returns null.
            val bitmap = Bitmap.createBitmap(
                drawable.intrinsicWidth,
                drawable.intrinsicHeight,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            // Bounds match the bitmap so the drawable fills it completely.
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)

            val iconCompat = IconCompat.createWithBitmap(bitmap)
            CarIcon.Builder(iconCompat).build()
        } catch (e: Exception) {
            null
        }
    }

    companion object {
        /**
         * Kept in the companion, so icons loaded by one screen instance are reused by later ones.
         * Entries are keyed by station uuid and this code never removes any. Writes happen after
         * withContext returns to the main dispatcher.
         */
        private val iconCache = LinkedHashMap<String, CarIcon>()
    }
}
