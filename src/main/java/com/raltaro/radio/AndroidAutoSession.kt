package com.raltaro.radio

import android.content.Intent
import androidx.car.app.Screen
import androidx.car.app.Session
import androidx.car.app.media.MediaPlaybackManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * Session for Android Auto
 * Registers MediaSession token for playback control and sets up initial playlist
 */
class AndroidAutoSession : Session() {
    
    /**
     * SupervisorJob keeps one failed child from cancelling the others, and Main lets collectors
     * call the manager and player directly.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var radioPlayerManager: RadioPlayerManager? = null
    private var metadataUpdateJob: kotlinx.coroutines.Job? = null
    private var useRussianStrings: Boolean = false
    
    init {
        // Register lifecycle observer
        lifecycle.addObserver(object : androidx.lifecycle.DefaultLifecycleObserver {
            override fun onCreate(owner: androidx.lifecycle.LifecycleOwner) {
                super.onCreate(owner)
            }
            
            override fun onStart(owner: androidx.lifecycle.LifecycleOwner) {
                super.onStart(owner)
            }
            
            override fun onResume(owner: androidx.lifecycle.LifecycleOwner) {
                super.onResume(owner)
            }
            
            override fun onPause(owner: androidx.lifecycle.LifecycleOwner) {
                super.onPause(owner)
            }
            
            override fun onStop(owner: androidx.lifecycle.LifecycleOwner) {
                super.onStop(owner)
            }
            
            // The session's coroutines are cancelled and the manager reference is dropped here;
            // playback is not stopped, so the stream keeps playing after the Auto session ends.
            override fun onDestroy(owner: androidx.lifecycle.LifecycleOwner) {
                // Cancel metadata updates
                metadataUpdateJob?.cancel()
                metadataUpdateJob = null
                scope.cancel()
                
                // Only release the reference to RadioPlayerManager, playback is not stopped
                radioPlayerManager = null
            }
        })
    }
    
    override fun onCreateScreen(intent: Intent): Screen {
        // Try to get RadioPlayerManager from holder first
        var manager = RadioPlayerManagerHolder.getInstance()
        
        // If not available, try to initialize it
        if (manager == null) {
            // If initialisation throws, manager stays null and the error screen below is shown
            // instead of the main screen.
            try {
                RadioPlayerManagerHolder.initialize(carContext)
                manager = RadioPlayerManagerHolder.getOrCreateInstance()
            } catch (e: Exception) {
            }
        }
        
        // If still not available, show error
        if (manager == null) {
            return ErrorAutoScreen(
                carContext = carContext,
                message = "Плеер не инициализирован",
                useRussianStrings = useRussianStrings
            )
        }
        
        radioPlayerManager = manager
        
        // Set language strings
        val currentLang = com.raltaro.radio.LanguageManager.getCurrentLanguage(carContext)
        // This must run before the playlist setup and MainAutoScreen, because both use
        // useRussianStrings for their labels.
        useRussianStrings = com.raltaro.radio.LanguageManager.getEffectiveLanguage(carContext, currentLang) == "ru"
        
        // Setup initial playlist from favorites or last watched
        setupInitialPlaylist(manager)
        
        // Register MediaSession token with MediaPlaybackManager
        registerMediaPlaybackToken(manager)
        
        // Start observing playback state changes
        observeStateForAuto(manager)
        
        // Return main screen
        return MainAutoScreen(carContext, manager, useRussianStrings)
    }
    
    /**
     * Setup initial playlist from favorites or last watched stations
     */
    private fun setupInitialPlaylist(manager: RadioPlayerManager) {
        // Only setup if playlist is empty
        if (manager.getNavigationPlaylistState().stations.isNotEmpty()) {
            // An existing playlist is kept, so reconnecting does not replace the user's current
            // list or restart playback.
            return
        }
        
        // Sources are tried in order: favorites, then recent stations (at most 20), then a genre
        // fetched from the server.
        val favorites = manager.favoritesManager.getFavorites()
        
        if (favorites.isNotEmpty()) {
            // Use favorites
            manager.setNavigationPlaylistFromAuto(
                stations = favorites,
                source = NavigationPlaylistManager.PlaylistSource.FAVORITES,
                sourceLabel = if (useRussianStrings) "Избранное" else carContext.getString(R.string.favorites)
            )
            val firstStation = favorites.firstOrNull()
            if (firstStation != null) {
                manager.playStation(firstStation)
            }
        } else {
            // Try to get last watched stations
            val recentStations = manager.storageManager.getRecentStations()
            if (recentStations.isNotEmpty()) {
                // take(20) returns at most 20 items; a shorter history is used whole.
                val limitedStations = recentStations.take(20)
                manager.setNavigationPlaylistFromAuto(
                    stations = limitedStations,
                    source = NavigationPlaylistManager.PlaylistSource.HISTORY,
                    sourceLabel = if (useRussianStrings) "История" else carContext.getString(R.string.recent)
                )
                
                val firstStation = limitedStations.firstOrNull()
                if (firstStation != null) {
                    manager.playStation(firstStation)
                }
            } else {
                // No recent stations, try genre fallback
                val fallbackGenres = listOf("Pop", "Rock", "News")
                val firstGenre = fallbackGenres.firstOrNull() ?: "Pop"
                // The network call runs on IO, and the playlist and playback calls run back on
                // Main. If it fails or returns nothing, the playlist stays empty and nothing
                // plays.
                scope.launch {
                    try {
                        val stations = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                            // The genre is lowercased before the request, e.g. "Pop" becomes
                            // "pop".
                            MyServerApi(carContext.applicationContext)
                                .getStationsByGenre(firstGenre.lowercase(), 0, 20)
                        }
                        if (stations.isNotEmpty()) {
                            manager.setNavigationPlaylistFromAuto(
                                stations = stations,
                                source = NavigationPlaylistManager.PlaylistSource.GENRE,
                                sourceLabel = firstGenre
                            )
                            val firstStation = stations.firstOrNull()
                            if (firstStation != null) {
                                manager.playStation(firstStation)
                            }
                        }
                    } catch (e: Exception) {
                    }
                }
            }
        }
    }
    
    /**
     * Register MediaSession token with MediaPlaybackManager
     */
    private fun registerMediaPlaybackToken(manager: RadioPlayerManager) {
        try {
            val session = manager.mediaSession
            if (session != null) {
                // Get the platform MediaSession token and convert to compat token
                val platformToken = session.platformToken
                // fromToken takes an Object, hence the cast. MediaPlaybackManager needs the compat
                // token, not the platform one.
                val compatToken = android.support.v4.media.session.MediaSessionCompat.Token.fromToken(
                    platformToken as Any
                )
                
                // Register with MediaPlaybackManager using compat token
                carContext.getCarService(MediaPlaybackManager::class.java)
                    .registerMediaPlaybackToken(compatToken)
            }
        } catch (e: Exception) {
        }
    }
    
    /**
     * Observe playback state changes and update MediaSession metadata
     */
    private fun observeStateForAuto(manager: RadioPlayerManager) {
        // Cancelling first prevents two collectors if onCreateScreen runs again in the same
        // session.
        metadataUpdateJob?.cancel()
        
        metadataUpdateJob = scope.launch {
            // Only a change of station or track rebuilds metadata; other state changes such as
            // isPlaying are filtered out. A null track becomes "", so the title falls back to the
            // station name.
            manager.state
                .map { Pair(it.currentStation, it.currentTrack) }
                .distinctUntilChanged()
                .collect { (station, track) ->
                    if (station != null) {
                        updateAutoMetadata(manager, station, track ?: "")
                    }
                }
        }
    }
    
    /**
     * Update MediaSession metadata for Android Auto display
     */
    private fun updateAutoMetadata(manager: RadioPlayerManager, station: com.raltaro.radio.data.RadioStation, track: String) {
        try {
            // Check if MediaSession exists
            val mediaSession = manager.mediaSession
            if (mediaSession == null) {
                return
            }
            
            // Check if player has current media item
            val player = manager.player
            // Without a current media item there is nothing loaded to replace, so the update is
            // skipped.
            if (player == null || player.currentMediaItem == null) {
                return
            }
            
            // Build metadata
            val displayTitle = if (track.isNotBlank()) track else station.name
            val artist = station.name
            // A blank or unparsable favicon gives null artwork instead of aborting the update.
            val artworkUri = try {
                station.favicon?.takeIf { it.isNotBlank() }?.let { android.net.Uri.parse(it) }
            } catch (e: Exception) {
                null
            }
            
            // Built on the current item, so the stream URI stays; the media id is the station's stationuuid.
            val mediaItem = player.currentMediaItem!!.buildUpon()
                .setMediaId(station.stationuuid)
                .setMediaMetadata(
                    androidx.media3.common.MediaMetadata.Builder()
                        .setTitle(displayTitle)
                        .setArtist(artist)
                        .setArtworkUri(artworkUri)
                        .setIsPlayable(true)
                        .build()
                )
                .build()
            
            // Always replace the current item so Auto displays current data without restarting the stream
            player.replaceMediaItem(player.currentMediaItemIndex, mediaItem)
            // The player is prepared again after the item is replaced. It is resumed only when the
            // state says it is playing, so a paused stream stays paused.
            player.prepare()
            
            // If playing, ensure playback continues
            if (manager.state.value.isPlaying) {
                player.play()
            }
            
        } catch (e: Exception) {
        }
    }
}
