/*
 * Shows the now-playing screen on Android Auto, built on MediaPlaybackTemplate with a header
 * titled by the source and a favorite toggle. On creation, and again on every start, it passes its
 * playlist to RadioPlayerManager, tagged with a source chosen by matching the title. While the
 * screen is started, it collects the manager's state and calls invalidate when the station id,
 * track or loaded byte count changes. onGetTemplate reads a fresh snapshot of the state each time
 * it is called.
 */
package com.raltaro.radio

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.media.model.MediaPlaybackTemplate
import androidx.car.app.model.Action
import androidx.car.app.model.CarIcon
import androidx.car.app.model.Header
import androidx.car.app.model.Template
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.raltaro.radio.data.RadioStation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class PlayerAutoScreen(
    carContext: CarContext,
    private val radioPlayerManager: RadioPlayerManager,
    private val sourceTitle: String,
    private val playlist: List<RadioStation>,
    private val useRussianStrings: Boolean = false
) : Screen(carContext) {

    /**
     * Runs on the Main dispatcher, so collection and invalidate happen on the main thread;
     * SupervisorJob keeps one failed child from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Holds the one active state collector; it is null while the screen is stopped.
     */
    private var observeJob: Job? = null

    init {
        // Определяем источник по заголовку (используем русский или английский)
        val favoritesTitle = if (useRussianStrings) {
            "Избранное"
        } else {
            carContext.getString(R.string.favorites)
        }
        val historyTitle = if (useRussianStrings) {
            "История"
        } else {
            carContext.getString(R.string.recent)
        }
        
        // Matches by exact string equality, and favorites is checked first. For example, with
        // useRussianStrings true, "История" gives HISTORY, while the English favorites string
        // falls through to GENRE.
        val source = when (sourceTitle) {
            favoritesTitle -> NavigationPlaylistManager.PlaylistSource.FAVORITES
            historyTitle -> NavigationPlaylistManager.PlaylistSource.HISTORY
            else -> NavigationPlaylistManager.PlaylistSource.GENRE
        }
        
        // Сохраняем playlist при создании экрана
        if (playlist.isNotEmpty()) {
            // With an empty playlist no call is made, so the manager gets nothing from this
            // screen.
            radioPlayerManager.setNavigationPlaylistFromAuto(playlist, source, sourceTitle)
        }
        
        // Подписываемся на изменения состояния для обновления экрана
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                // Обновляем автоматический playlist при каждом запуске экрана
                if (playlist.isNotEmpty()) {
                    // This is repeated on every start, not just once in init, so the manager again
                    // holds this screen's playlist whenever the screen becomes visible.
                    radioPlayerManager.setNavigationPlaylistFromAuto(playlist, source, sourceTitle)
                }
                
                // Cancelling first keeps a single collector, so repeated starts do not stack
                // duplicate invalidations.
                observeJob?.cancel()
                observeJob = scope.launch {
                    // Only the Triple of station uuid, track and loaded bytes is compared, so
                    // changes to other state fields never redraw the screen. For example, bytes
                    // going from 1000 to 2000 on the same track causes one invalidate.
                    radioPlayerManager.state
                        .map { state ->
                            Triple(
                                state.currentStation?.stationuuid,
                                state.currentTrack,
                                state.loadedBytes
                            )
                        }
                        .distinctUntilChanged()
                        .collect {
                            invalidate() // Обновляем экран при смене станции/трека/байтов
                        }
                }
            }
            
            // No redraws are requested while hidden; onStart launches a new collector.
            override fun onStop(owner: LifecycleOwner) {
                observeJob?.cancel()
                observeJob = null
            }
        })
    }

    private fun formatBytes(bytes: Long): String {
        val mb = bytes / (1024.0 * 1024.0)
        return "%.2f".format(mb)
    }

    private fun formatCodec(codec: String?): String {
        if (codec.isNullOrBlank()) return "N/A"
        
        // Преобразуем в более читаемый формат
        return when {
            codec.contains("mp3", ignoreCase = true) -> "MP3"
            codec.contains("aac", ignoreCase = true) -> "AAC"
            codec.contains("ogg", ignoreCase = true) -> "OGG"
            codec.contains("flac", ignoreCase = true) -> "FLAC"
            codec.contains("opus", ignoreCase = true) -> "OPUS"
            codec.contains("wav", ignoreCase = true) -> "WAV"
            else -> codec.take(3).uppercase()
        }
    }

    override fun onGetTemplate(): Template {
        // The state is read directly instead of cached, because every invalidate leads to this
        // method being called again.
        val currentState = radioPlayerManager.state.value
        val station = currentState.currentStation

        // Создаем заголовок с кнопкой избранного
        val headerBuilder = Header.Builder()
            .setTitle(sourceTitle)
        
        // Добавляем кнопку избранного в заголовок только если есть станция
        station?.let { s ->
            val favorites = radioPlayerManager.favoritesManager.getFavorites()
            // Favorite status compares stationuuid, not object identity.
            val isFavorite = favorites.any { it.stationuuid == s.stationuuid }
            
            // The action exists only when a station is playing; the icon is a lit star for
            // favorites and an add icon otherwise.
            headerBuilder.addEndHeaderAction(
                Action.Builder()
                    .setIcon(
                        CarIcon.Builder(
                            IconCompat.createWithResource(
                                carContext,
                                if (isFavorite) android.R.drawable.btn_star_big_on else android.R.drawable.ic_input_add
                            )
                        ).build()
                    )
                    .setOnClickListener {
                        // The click handler captures the station from this render, so it toggles
                        // that station even if playback has moved on.
                        toggleFavorite(s)
                    }
                    .build()
            )
        }

        // Используем MediaPlaybackTemplate - встроенный шаблон Android Auto для воспроизведения медиа
        return MediaPlaybackTemplate.Builder()
            .setHeader(headerBuilder.build())
            .build()
    }

    /**
     * Checks membership by uuid again at click time, then removes or adds and invalidates, so the
     * header icon shows the new state.
     */
    private fun toggleFavorite(station: RadioStation) {
        val favorites = radioPlayerManager.favoritesManager.getFavorites()
        if (favorites.any { it.stationuuid == station.stationuuid }) {
            radioPlayerManager.removeFromFavorites(station.stationuuid)
        } else {
            radioPlayerManager.addToFavorites(station)
        }
        // Обновляем экран для отображения изменений
        invalidate()
    }
}
