/*
 * Handles the play/pause, next, previous and stop actions sent from the media notification. It
 * acts on the shared player returned by RadioPlayerManagerHolder, then refreshes the notification.
 * The refresh pushes metadata through MediaNotificationService.updateMetadata and sends an
 * UPDATE_NOTIFICATION intent to that service. Next and previous step through the player's
 * navigationPlaylist with wrap-around. Stop asks the service to leave the foreground two seconds
 * later. The language flag, the busy flag and the handler live in the companion, so every receiver
 * instance shares them for the life of the process.
 */
package com.raltaro.radio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.Toast

class MediaNotificationReceiver : BroadcastReceiver() {

    companion object {
        /**
         * onReceive compares intent.action against these exact strings, and any other action falls
         * through without effect.
         */
        const val ACTION_PLAY_PAUSE = "ACTION_PLAY_PAUSE"
        const val ACTION_NEXT = "ACTION_NEXT"
        const val ACTION_PREVIOUS = "ACTION_PREVIOUS"
        const val ACTION_STOP = "ACTION_STOP"

        /**
         * When true, the toasts show hardcoded Russian text instead of reading string resources,
         * and setUseRussianStrings is the only writer.
         */
        private var useRussianStrings = false

        fun setUseRussianStrings(enabled: Boolean) {
            useRussianStrings = enabled
        }

        /**
         * Main-thread handler for delayed work; isProcessing ignores
         * Next/Previous presses while one is still being handled.
         */
        private val mainHandler = Handler(Looper.getMainLooper())
        private var isProcessing = false
    }

    /**
     * A null intent is ignored. If the holder has no player yet, a toast is shown and no action
     * runs.
     */
    override fun onReceive(context: Context, intent: Intent?) {
        intent ?: return

        val playerManager = RadioPlayerManagerHolder.getInstance()
        if (playerManager == null) {
            val msg = if (useRussianStrings) "Ошибка: плеер не инициализирован" else context.getString(R.string.error_player_not_initialized)
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
            return
        }

        when (intent.action) {
            ACTION_PLAY_PAUSE -> {
                playerManager.togglePlayPause()
                // The state is read after the toggle call, so the metadata carries whatever
                // isPlaying the player reports at that moment. A missing station is sent as an
                // empty name.
                val currentState = playerManager.state.value
                MediaNotificationService.updateMetadata(
                    currentState.currentStation?.name ?: "",
                    currentState.currentTrack,
                    currentState.isPlaying
                )
                updateNotification(context)
            }
            ACTION_NEXT -> {
                if (isProcessing) return
                // Every exit from this branch resets the flag, including the empty-playlist early
                // return.
                isProcessing = true

                val playlist = playerManager.navigationPlaylist
                if (playlist.isEmpty()) {
                    val msg = if (useRussianStrings) "Нет станций для переключения" else context.getString(R.string.no_stations_to_switch)
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                    isProcessing = false
                    return
                }

                val currentStation = playerManager.state.value.currentStation
                // indexOfFirst gives -1 when no station is current or the current station is not
                // in the playlist.
                val currentIndex = playlist.indexOfFirst { it.stationuuid == currentStation?.stationuuid }

                // With five stations, index 2 gives 3 and the last index, 4, wraps to 0. An
                // unknown station at -1 also starts at 0.
                val nextIndex = if (currentIndex >= 0 && currentIndex < playlist.size - 1) {
                    currentIndex + 1
                } else {
                    0
                }
                // The playlist was checked to be non-empty, so the index is always in range here.
                val nextStation = playlist.getOrNull(nextIndex)

                nextStation?.let { station ->
                    playerManager.updateNavigationPlaylistIndex(station.stationuuid)
                    playerManager.playStation(station)
                    MediaNotificationService.updateMetadata(station.name, "", true)
                    updateNotification(context)
                }

                isProcessing = false
            }
            ACTION_PREVIOUS -> {
                if (isProcessing) return
                isProcessing = true

                val playlist = playerManager.navigationPlaylist
                if (playlist.isEmpty()) {
                    val msg = if (useRussianStrings) "Нет станций для переключения" else context.getString(R.string.no_stations_to_switch)
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                    isProcessing = false
                    return
                }

                val currentStation = playerManager.state.value.currentStation
                val currentIndex = playlist.indexOfFirst { it.stationuuid == currentStation?.stationuuid }

                // With five stations, index 3 gives 2, while index 0 and an unknown station at -1
                // both wrap to the last index, 4.
                val prevIndex = if (currentIndex > 0) {
                    currentIndex - 1
                } else {
                    playlist.size - 1
                }
                val prevStation = playlist.getOrNull(prevIndex)

                prevStation?.let { station ->
                    playerManager.updateNavigationPlaylistIndex(station.stationuuid)
                    playerManager.playStation(station)
                    MediaNotificationService.updateMetadata(station.name, "", true)
                    updateNotification(context)
                }

                isProcessing = false
            }
            ACTION_STOP -> {
                // The notification is refreshed right away. The STOP_FOREGROUND request is posted
                // on the main looper to run 2000 ms later.
                playerManager.stop()
                updateNotification(context)

                // Останавливаем foreground-сервис с задержкой 2 секунды
                mainHandler.postDelayed({
                    val stopIntent = Intent(context, MediaNotificationService::class.java).apply {
                        action = "STOP_FOREGROUND"
                    }
                    context.startService(stopIntent)
                }, 2000L)
            }
            "ACTION_CAST_DUMMY" -> {
                // Клик игнорируется
                return
            }
        }
    }

    /**
     * Only sends an intent. Rebuilding the notification is left to MediaNotificationService's
     * handling of UPDATE_NOTIFICATION.
     */
    private fun updateNotification(context: Context) {
        val serviceIntent = Intent(context, MediaNotificationService::class.java).apply {
            action = "UPDATE_NOTIFICATION"
        }
        context.startService(serviceIntent)
    }

    /**
     * The service is stopped when there is no player, or when nothing is playing and no station is
     * set. A paused player that still has a station keeps the service running.
     */
    fun stopServiceIfNotPlaying(context: Context) {
        val playerManager = RadioPlayerManagerHolder.getInstance()
        if (playerManager == null) {
            stopForegroundService(context)
            return
        }

        val state = playerManager.state.value
        if (!state.isPlaying && state.currentStation == null) {
            stopForegroundService(context)
        }
    }

    /**
     * Any exception from startService is caught and discarded, so callers never see a failure from
     * this call.
     */
    private fun stopForegroundService(context: Context) {
        try {
            val intent = Intent(context, MediaNotificationService::class.java).apply {
                action = "STOP_FOREGROUND"
            }
            context.startService(intent)
        } catch (e: Exception) { }
    }
}
