/*
 * Runs playback as a foreground service whose notification is built from three values kept in the
 * companion object. updateMetadata only stores the title, artist and playing state. These reach
 * the screen when the service next gets a start command that is not one of the two stop actions:
 * that rebuilds the notification and calls startForeground again under the same id, which replaces
 * the old notification. Tapping the notification opens the app's launch activity, each button
 * sends a broadcast to MediaNotificationReceiver, and the stop path removes the notification and
 * ends the service.
 */
package com.raltaro.radio

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat

/**
 * Foreground service that shows the media notification: station, track and the previous,
 * play/pause, next and stop buttons, each sent to MediaNotificationReceiver.
 */
class MediaNotificationService : Service() {

    companion object {
        const val CHANNEL_ID = "radio_playback"
        const val NOTIFICATION_ID = 1

        /**
         * Companion fields belong to the process, not to one service instance, so whichever
         * instance builds the next notification reads the latest values.
         */
        private var title = ""
        private var artist = ""
        private var isPlaying = false

        /**
         * Nothing is redrawn here, so the notification changes only when a later start command
         * reaches showNotification.
         */
        fun updateMetadata(title: String, artist: String, isPlaying: Boolean) {
            this.title = title
            this.artist = artist
            this.isPlaying = isPlaying
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or any other action falls through to else and shows the notification.
        // CHECK_AND_STOP leaves the service running while isPlaying is true.
        when (intent?.action) {
            "STOP_FOREGROUND" -> stopService()
            "CHECK_AND_STOP" -> if (!isPlaying) stopService()
            else -> showNotification()
        }
        return START_NOT_STICKY
    }

    private fun showNotification() {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                ApiModelOutline0.createNotificationChannel(CHANNEL_ID, getString(R.string.now_playing), NotificationManager.IMPORTANCE_LOW)
            )
        }
        val openApp = PendingIntent.getActivity(
            this, 0, packageManager.getLaunchIntentForPackage(packageName), PendingIntent.FLAG_IMMUTABLE
        )
        // setOngoing(isPlaying) stops the notification from being swiped away while playing and
        // lets it be dismissed when paused. The middle button's icon and label also follow
        // isPlaying.
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(title)
            .setContentText(artist)
            .setContentIntent(openApp)
            .setOngoing(isPlaying)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .addAction(android.R.drawable.ic_media_previous, getString(R.string.previous), action(MediaNotificationReceiver.ACTION_PREVIOUS))
            .addAction(
                if (isPlaying) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play,
                getString(if (isPlaying) R.string.pause else R.string.play),
                action(MediaNotificationReceiver.ACTION_PLAY_PAUSE)
            )
            .addAction(android.R.drawable.ic_media_next, getString(R.string.next), action(MediaNotificationReceiver.ACTION_NEXT))
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.stop), action(MediaNotificationReceiver.ACTION_STOP))
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    /**
     * name.hashCode() is used as the request code, so each of the four actions gets its own
     * PendingIntent instead of sharing one code.
     */
    private fun action(name: String): PendingIntent = PendingIntent.getBroadcast(
        this, name.hashCode(),
        Intent(this, MediaNotificationReceiver::class.java).setAction(name),
        PendingIntent.FLAG_IMMUTABLE
    )

    private fun stopService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ApiModelOutline0.stopForeground(this, STOP_FOREGROUND_REMOVE)
        }
        stopSelf()
    }
}
