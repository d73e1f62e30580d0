/*
 * Speaks the local time at each full hour through TextToSpeech on the main thread. setEnabled
 * creates the engine and posts the first run. Each run speaks and then posts the next one, so the
 * chain lasts until it is disabled.
 */
package com.raltaro.radio

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The "announce time" setting: while enabled, speaks the time at every full hour.
 */
class TimeAnnouncer(private val context: Context) {
    private val handler = Handler(Looper.getMainLooper())
    private var textToSpeech: TextToSpeech? = null
    private var isReady = false
    private var enabled = false

    private val announceRunnable = object : Runnable {
        override fun run() {
            announceTime()
            scheduleNext()
        }
    }

    fun setEnabled(enable: Boolean) {
        // Repeating the current value returns at once, so no second engine or second schedule is
        // created.
        if (enable == enabled) return
        enabled = enable
        // Any pending run is cancelled in both branches, so only one chain of posts exists.
        handler.removeCallbacks(announceRunnable)
        if (enable) {
            // Engine setup is asynchronous, and announceTime stays silent until this callback
            // reports success.
            textToSpeech = TextToSpeech(context.applicationContext) { status ->
                isReady = status == TextToSpeech.SUCCESS
            }
            scheduleNext()
        } else {
            textToSpeech?.shutdown()
            textToSpeech = null
            isReady = false
        }
    }

    fun announceTime() {
        val tts = textToSpeech ?: return
        if (!isReady) return
        val time = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
        tts.speak(time, TextToSpeech.QUEUE_FLUSH, null, "time_announce")
    }

    private fun scheduleNext() {
        val hourMs = 60 * 60 * 1000L
        val now = System.currentTimeMillis()
        val local = now + TimeZone.getDefault().getOffset(now)
        // The delay runs to the next local hour: at 10:45 local, local % hourMs is 45 minutes, so
        // the run comes in 15 minutes. Exactly on the hour, it waits a full hour.
        handler.postDelayed(announceRunnable, hourMs - local % hourMs)
    }
}
