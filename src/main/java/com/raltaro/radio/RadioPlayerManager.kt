/*
 * Controls playback around one ExoPlayer. playStation resolves the URL, writes it to the state
 * flow, loads a single MediaItem and starts a coroutine that polls the track name; the player
 * listener and the session's ForwardingPlayer keep isPlaying, buffering and errors in that same
 * state. A pause, a stop or a player error cancels trackInfoJob and tells AutoSwitchManager the
 * player is inactive. Next and previous go through NavigationPlaylistManager, and
 * navigationSwitchPending is set just before playStation reads it. Every coroutine runs in one
 * main-dispatcher scope, which release cancels.
 */
package com.raltaro.radio

import android.content.Context
import android.content.Intent
import androidx.media3.common.C
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.audio.TeeAudioProcessor
import androidx.media3.session.MediaSession
import com.raltaro.radio.data.RadioStation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sqrt

/**
 * The app's player: a media3 ExoPlayer behind a MediaSession. It publishes RadioPlayerState, reads
 * the current track from the station's stream info while playing, and keeps the auto-switch timer,
 * the track history, the navigation playlist and the media notification in step.
 */
class RadioPlayerManager(
    private val context: Context,
    val storageManager: StorageManager,
    val favoritesManager: FavoritesManager,
    val autoSwitchManager: AutoSwitchManager,
    private val timeAnnouncer: TimeAnnouncer,
    val blacklistManager: BlacklistManager,
    val playlistManager: PlaylistManager,
    private val navigationPlaylistManager: NavigationPlaylistManager,
    private val onStationPlayed: ((RadioStation) -> Unit)? = null
) {
    private val appContext = context.applicationContext
    /**
     * The main dispatcher keeps state writes and player calls from these coroutines on the main
     * thread. SupervisorJob stops one failing child from cancelling the other jobs.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private val streamInfoParser = StreamInfoParser(appContext)

    /**
     * The first state is read synchronously from the favourites and storage managers at
     * construction, so the settings are already correct when a screen first collects it.
     */
    private val _state = MutableStateFlow(
        RadioPlayerState(
            favorites = favoritesManager.getFavorites(),
            settings = Settings(
                storageManager.getThemeMode(),
                storageManager.isAutoStart(),
                storageManager.isAutoSwitch(),
                storageManager.getAutoSwitchInterval(),
                storageManager.isAnnounceTime(),
                storageManager.getBlacklist()
            )
        )
    )
    val state: StateFlow<RadioPlayerState> = _state.asStateFlow()

    /**
     * The message is published both here and in RadioPlayerState.statusMessage. showStatusMessage
     * and clearStatusMessage always write both, which keeps them in step.
     */
    private val _statusMessage = MutableStateFlow<String?>(null)
    val statusMessage: StateFlow<String?> = _statusMessage.asStateFlow()
    /**
     * This holds the pending auto-clear timer, so a new message can cancel the older timer before
     * that timer clears the new text early.
     */
    private var statusMessageJob: Job? = null
    /**
     * trackInfoJob is the only track poller. startTrackInfoUpdates cancels it before launching
     * again, so two stations are never polled at the same time.
     */
    private var trackInfoJob: Job? = null

    // Set by a next/previous step, read once by the playStation that follows it.
    private var navigationSwitchPending = false

    // Feeds the visualiser (AudioWaveformState): each 16-bit PCM buffer the player outputs becomes
    // WAVEFORM_BARS levels, the RMS of consecutive slices of the first channel.
    private val waveformSink = object : TeeAudioProcessor.AudioBufferSink {
        // A value of zero means the current format is not 16-bit PCM, and handleBuffer then
        // returns without doing anything.
        private var channels = 0

        override fun flush(sampleRateHz: Int, channelCount: Int, encoding: Int) {
            // flush runs whenever the audio format is set. Only 16-bit PCM is accepted because
            // handleBuffer reads the buffer as shorts.
            channels = if (encoding == C.ENCODING_PCM_16BIT) channelCount else 0
        }

        override fun handleBuffer(buffer: ByteBuffer) {
            if (channels == 0) return
            // duplicate() gives an independent position, so this read leaves the passed buffer's
            // position untouched. The samples are read as little-endian shorts.
            val samples = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
            // This is frames per bar. For example, 4096 shorts in stereo make 2048 frames, which
            // gives 64 frames for each of the 32 bars. A buffer with fewer than 32 frames gives 0
            // and is skipped.
            val perBar = samples.remaining() / channels / WAVEFORM_BARS
            if (perBar == 0) return
            AudioWaveformState.update(FloatArray(WAVEFORM_BARS) { bar ->
                var sum = 0.0
                for (i in 0 until perBar) {
                    // The index steps by whole frames and takes channel 0 of each frame. Dividing
                    // by 32768 maps a short into roughly -1..1.
                    val sample = samples.get((bar * perBar + i) * channels) / 32768.0
                    sum += sample * sample
                }
                // This is the RMS of the slice: silence gives 0, and a full-scale square wave
                // gives about 1.0.
                sqrt(sum / perBar).toFloat()
            })
        }
    }

    /**
     * The default audio sink is replaced by one whose only audio processor is the tee, so the
     * output PCM passes through waveformSink on its way to the device.
     */
    private val renderersFactory = object : DefaultRenderersFactory(appContext) {
        override fun buildAudioSink(context: Context, enableFloatOutput: Boolean, enableAudioTrackPlaybackParams: Boolean): AudioSink =
            DefaultAudioSink.Builder(context).setAudioProcessors(arrayOf(TeeAudioProcessor(waveformSink))).build()
    }

    /**
     * The player is nullable so that release() can drop it. The methods that use it check for null
     * after release.
     */
    var player: ExoPlayer? = ExoPlayer.Builder(appContext, renderersFactory).build().apply {
        addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // The state's isPlaying is written here, on error and in stop(), and
                // restoreStateFromStorage leaves it alone, so the UI follows what ExoPlayer
                // reports.
                _state.value = _state.value.copy(isPlaying = isPlaying)
                updateNotification()
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                // playStation already sets isBuffering to true, so the spinner shows before the
                // player reaches STATE_BUFFERING. This callback then keeps the flag in line with
                // the real state.
                _state.value = _state.value.copy(isBuffering = playbackState == Player.STATE_BUFFERING)
            }

            override fun onPlayerError(error: PlaybackException) {
                _state.value = _state.value.copy(isPlaying = false, isBuffering = false)
                // An error handles polling and the auto-switch flag the same way a pause does. The
                // message then shows the error's code name for 5 seconds.
                trackInfoJob?.cancel()
                autoSwitchManager.setPlayerActive(false)
                showStatusMessage(appContext.getString(R.string.main_error_with_message, error.errorCodeName), 5000)
            }
        })
    }
        private set

    // Next and previous from the session (car, headset, system controls) step through the
    // navigation playlist instead of the player's one-item list.
    var mediaSession: MediaSession? = MediaSession.Builder(appContext, object : ForwardingPlayer(player!!) {
        // Next and previous are added to the available commands even though the player holds only
        // one item, so session controllers offer those buttons.
        override fun getAvailableCommands(): Player.Commands = super.getAvailableCommands().buildUpon()
            .add(Player.COMMAND_SEEK_TO_NEXT).add(Player.COMMAND_SEEK_TO_PREVIOUS).build()

        override fun isCommandAvailable(command: Int): Boolean = command == Player.COMMAND_SEEK_TO_NEXT ||
            command == Player.COMMAND_SEEK_TO_PREVIOUS || super.isCommandAvailable(command)

        override fun seekToNext() = playNext()
        override fun seekToPrevious() = playPrevious()

        override fun play() {
            // If playback is not requested or the player is idle, play goes through
            // togglePlayPause, which reopens a failed stream. If playWhenReady is already set but
            // polling has stopped, only the polling and the auto-switch flag are restarted.
            if (!playWhenReady || playbackState == Player.STATE_IDLE) togglePlayPause()
            else if (trackInfoJob?.isActive != true) _state.value.currentStation?.let { station ->
                autoSwitchManager.setPlayerActive(true)
                // The URL falls back from resolvedUrl to station.url and then to an empty string.
                startTrackInfoUpdates(station, _state.value.resolvedUrl ?: station.url ?: "")
            }
        }

        override fun pause() {
            // This pauses the wrapped player and then does the same cleanup as the pause branch of
            // togglePlayPause.
            super.pause()
            trackInfoJob?.cancel()
            autoSwitchManager.setPlayerActive(false)
        }
    }).build()
        private set

    init {
        // The saved announce-time setting is applied once at construction, and updateSettings
        // applies later changes.
        timeAnnouncer.setEnabled(_state.value.settings.announceTime)
    }

    val navigationPlaylist: List<RadioStation>
        get() = navigationPlaylistManager.getNavigationPlaylist()

    val navigationPlaylistTitle: String
        get() = navigationPlaylistManager.getNavigationTitle()

    fun getNavigationPlaylistState(): NavigationPlaylistManager.NavigationPlaylistState =
        navigationPlaylistManager.state.value

    fun playStation(station: RadioStation) {
        val exo = player ?: return
        // A non-blank url_resolved is preferred, otherwise the plain url is used. With neither,
        // playback is refused and a 3-second message is shown.
        val url = station.url_resolved?.takeIf { it.isNotBlank() } ?: station.url
        if (url.isNullOrBlank()) {
            showStatusMessage(appContext.getString(R.string.stream_info_failed), 3000)
            return
        }
        // The flag is read and cleared at once, so a flag set by updateNavigationPlaylistIndex
        // affects exactly this one playStation call.
        val isNavigationSwitch = navigationSwitchPending
        navigationSwitchPending = false
        // currentTrack is emptied so the previous station's title is neither shown nor used in the
        // poller's comparison, and the poller fills in the new title.
        _state.value = _state.value.copy(
            currentStation = station,
            currentTrack = "",
            isBuffering = true,
            resolvedUrl = url,
            isNavigationSwitch = isNavigationSwitch
        )
        navigationPlaylistManager.updateCurrentStation(station.stationuuid)

        // The station name goes into both the title and the artist of the session metadata.
        exo.setMediaItem(
            MediaItem.Builder()
                .setUri(url)
                .setMediaId(station.stationuuid)
                .setMediaMetadata(MediaMetadata.Builder().setTitle(station.name).setArtist(station.name).build())
                .build()
        )
        exo.prepare()
        exo.play()

        // Auto-switch hears about the new station only after the player has started. Polling
        // starts last, using the same URL that was played.
        autoSwitchManager.setPlayerActive(true)
        autoSwitchManager.onStationChanged(station)
        onStationPlayed?.invoke(station)
        startTrackInfoUpdates(station, url)
        updateNotification()
    }

    fun switchStationUrl(station: RadioStation, newUrl: String) {
        // Both URL fields are overwritten so that playStation's preference for url_resolved picks
        // up newUrl.
        playStation(station.copy(url = newUrl, url_resolved = newUrl))
    }

    fun togglePlayPause() {
        val exo = player ?: return
        val station = _state.value.currentStation ?: return
        // There are three cases. If playing or about to play, the player pauses. If it is idle,
        // ended or has no item, playStation runs in full. If an item is loaded but paused, it
        // resumes and polling restarts.
        if (exo.playWhenReady && exo.playbackState != Player.STATE_IDLE) {
            exo.pause()
            trackInfoJob?.cancel()
            autoSwitchManager.setPlayerActive(false)
        } else if (exo.currentMediaItem == null || exo.playbackState == Player.STATE_IDLE || exo.playbackState == Player.STATE_ENDED) {
            // A stream that failed or ended is opened again.
            playStation(station)
        } else {
            exo.play()
            autoSwitchManager.setPlayerActive(true)
            startTrackInfoUpdates(station, _state.value.resolvedUrl ?: station.url ?: "")
        }
    }

    fun stop() {
        // stop() leaves the player idle, unlike a pause, so the next togglePlayPause reopens the
        // stream through playStation.
        player?.stop()
        trackInfoJob?.cancel()
        autoSwitchManager.setPlayerActive(false)
        // isPlaying is written here directly, not only by the listener, so the state reads false
        // straight away.
        _state.value = _state.value.copy(isPlaying = false, isBuffering = false)
        updateNotification()
    }

    private fun playNext() {
        val current = _state.value.currentStation?.stationuuid
        // The current id may be null. If the navigation manager returns no station, nothing plays.
        navigationPlaylistManager.getNextStation(current)?.let { navigateTo(it) }
    }

    private fun playPrevious() {
        val current = _state.value.currentStation?.stationuuid
        navigationPlaylistManager.getPreviousStation(current)?.let { navigateTo(it) }
    }

    private fun navigateTo(station: RadioStation) {
        // This call must come first because it sets navigationSwitchPending, which playStation
        // then reads.
        updateNavigationPlaylistIndex(station.stationuuid)
        playStation(station)
    }

    fun updateNavigationPlaylistIndex(stationId: String) {
        navigationSwitchPending = true
        navigationPlaylistManager.updateCurrentStation(stationId)
    }

    fun setNavigationPlaylistFromApp(stations: List<RadioStation>, playlistName: String) {
        // The names are matched exactly. "Избранное" maps to FAVORITES and "История" to HISTORY,
        // and any other name counts as GENRE.
        val source = when (playlistName) {
            "Избранное" -> NavigationPlaylistManager.PlaylistSource.FAVORITES
            "История" -> NavigationPlaylistManager.PlaylistSource.HISTORY
            else -> NavigationPlaylistManager.PlaylistSource.GENRE
        }
        setNavigationPlaylistFromAuto(stations, source, playlistName)
    }

    fun setNavigationPlaylistFromAuto(
        stations: List<RadioStation>,
        source: NavigationPlaylistManager.PlaylistSource,
        sourceLabel: String
    ) {
        navigationPlaylistManager.setNavigationPlaylist(stations, source, sourceLabel, _state.value.currentStation?.stationuuid)
        // The source is stored by its enum name so that restoreNavigationPlaylist can find it
        // again with PlaylistSource.values().
        storageManager.saveNavigationPlaylist(stations, source.name, sourceLabel)
    }

    fun updateNavigationPlaylistStations(stations: List<RadioStation>) {
        navigationPlaylistManager.updatePlaylistStations(stations)
    }

    fun restoreNavigationPlaylist() {
        val saved = storageManager.getNavigationPlaylist() ?: return
        // A stored name that matches no enum value falls back to NONE instead of failing.
        val source = NavigationPlaylistManager.PlaylistSource.values().firstOrNull { it.name == saved.source }
            ?: NavigationPlaylistManager.PlaylistSource.NONE
        navigationPlaylistManager.setNavigationPlaylist(saved.stations, source, saved.title, _state.value.currentStation?.stationuuid)
    }

    /**
     * Puts the saved station, track and screen back without starting the stream; isPlaying is
     * left to the player, which reports it once the caller starts the station again.
     */
    fun restoreStateFromStorage(station: RadioStation, isPlaying: Boolean, currentTrack: String, showPlayerScreen: Boolean) {
        _state.value = _state.value.copy(
            currentStation = station,
            currentTrack = currentTrack,
            showPlayerScreen = showPlayerScreen
        )
        // The restored track name goes to auto-switch before any poll runs.
        autoSwitchManager.updateCurrentTrackName(currentTrack)
        // The restored station's first start keeps the saved auto-switch countdown.
        autoSwitchManager.setRestoringMode(true)
    }

    fun saveState() {
        // All three values come from one snapshot, so the stored station, playing flag and track
        // belong together.
        val current = _state.value
        storageManager.saveCurrentStation(current.currentStation)
        storageManager.saveIsPlaying(current.isPlaying)
        storageManager.saveCurrentTrack(current.currentTrack)
    }

    fun updateSettings(settings: Settings) {
        val old = _state.value.settings
        _state.value = _state.value.copy(settings = settings)
        // Turning auto-switch off stops the timer. Turning it on, or changing the interval (for
        // example from 30 to 60), restarts the timer with the new interval. Other setting changes
        // leave a running timer untouched.
        if (!settings.autoSwitchStations) {
            autoSwitchManager.stopAutoSwitching()
        } else if (!old.autoSwitchStations || old.autoSwitchInterval != settings.autoSwitchInterval) {
            autoSwitchManager.stopAutoSwitching()
            autoSwitchManager.startAutoSwitching(settings.autoSwitchInterval)
        }
        timeAnnouncer.setEnabled(settings.announceTime)
    }

    fun setShowPlayerScreen(show: Boolean) {
        _state.value = _state.value.copy(showPlayerScreen = show)
    }

    fun clearOpenSettingsFlag() {
        _state.value = _state.value.copy(openSettingsWithBlacklist = false)
    }

    fun addToFavorites(station: RadioStation) {
        favoritesManager.addToFavorites(station)
        _state.value = _state.value.copy(favorites = favoritesManager.getFavorites())
    }

    fun removeFromFavorites(stationId: String) {
        favoritesManager.removeFromFavorites(stationId)
        _state.value = _state.value.copy(favorites = favoritesManager.getFavorites())
    }

    // Saves the editor's order; a favourites playlist takes it too, so next and previous follow it.
    fun reorderFavorites(order: List<String>) {
        favoritesManager.reorderFavorites(order)
        val favorites = favoritesManager.getFavorites()
        _state.value = _state.value.copy(favorites = favorites)
        // Only a navigation playlist whose source is FAVORITES takes the new order. Genre and
        // history playlists keep their own order.
        val playlist = navigationPlaylistManager.state.value
        if (playlist.source == NavigationPlaylistManager.PlaylistSource.FAVORITES) {
            setNavigationPlaylistFromAuto(favorites, playlist.source, playlist.sourceTitle)
        }
    }

    fun showStatusMessage(message: String, durationMs: Long) {
        // Because the old timer is cancelled first, a 5000 ms message followed by a 3000 ms one is
        // cleared 3000 ms after the second, not by the first timer.
        statusMessageJob?.cancel()
        _statusMessage.value = message
        _state.value = _state.value.copy(statusMessage = message)
        statusMessageJob = scope.launch {
            delay(durationMs)
            clearStatusMessage()
        }
    }

    fun clearStatusMessage() {
        _statusMessage.value = null
        _state.value = _state.value.copy(statusMessage = null)
    }

    fun setPlayerActive(active: Boolean) {
        autoSwitchManager.setPlayerActive(active)
    }

    /**
     * Asks the stream's info pages for the current track at once and then every
     * TRACK_INFO_INTERVAL_MS while the station plays.
     */
    private fun startTrackInfoUpdates(station: RadioStation, url: String) {
        trackInfoJob?.cancel()
        trackInfoJob = scope.launch {
            while (isActive) {
                // The streamName field of the parsed details serves as the track title and is
                // trimmed of surrounding spaces.
                val track = streamInfoParser.getStreamDetails(url).streamName.trim()
                // A title is applied only if it is non-blank, differs from the current track, and
                // the polled station is still current. A late reply for a previous station is
                // dropped.
                if (track.isNotBlank() && track != _state.value.currentTrack &&
                    _state.value.currentStation?.stationuuid == station.stationuuid
                ) {
                    onTrackChanged(station, track, url)
                }
                // The delay starts after the request finishes, so polls are 15 s apart plus the
                // time each request takes.
                delay(TRACK_INFO_INTERVAL_MS)
            }
        }
    }

    private fun onTrackChanged(station: RadioStation, track: String, url: String) {
        // Each new title is stored in playlistManager's track history together with the station
        // id, name and URL, and it restarts auto-switch's per-track handling.
        _state.value = _state.value.copy(currentTrack = track)
        playlistManager.saveTrack(track, station.stationuuid, station.name, url)
        autoSwitchManager.updateCurrentTrackName(track)
        autoSwitchManager.onTrackChanged()
        updateNotification()
    }

    private fun updateNotification() {
        val current = _state.value
        // With no current station, the notification is left as it is.
        val station = current.currentStation ?: return
        // The metadata is handed to the service statically first. The startService call then only
        // asks the service to redraw.
        MediaNotificationService.updateMetadata(station.name, current.currentTrack, current.isPlaying)
        try {
            appContext.startService(
                Intent(appContext, MediaNotificationService::class.java).setAction("UPDATE_NOTIFICATION")
            )
        } catch (e: Exception) {
            // Not allowed from the background: the notification catches up on the next change.
        }
    }

    fun release() {
        trackInfoJob?.cancel()
        statusMessageJob?.cancel()
        // Cancelling the scope ends every coroutine this manager launched. Any launch after
        // release is cancelled immediately.
        scope.cancel()
        timeAnnouncer.setEnabled(false)
        autoSwitchManager.cleanup()
        // The session is released before the player it wraps.
        mediaSession?.release()
        mediaSession = null
        player?.release()
        player = null
    }

    companion object {
        private const val TRACK_INFO_INTERVAL_MS = 15_000L
        private const val WAVEFORM_BARS = 32
    }
}
