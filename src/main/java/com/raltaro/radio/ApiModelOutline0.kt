/*
 * Groups thin wrappers that build platform objects (a LocaleList, a NotificationChannel, an
 * AudioFocusRequest builder), call stopForeground on the notification service, and hold three
 * empty functions.
 */
package com.raltaro.radio

object ApiModelOutline0 {
    fun noOp() {}
    fun noOpSecond() {}
    fun noOpThird() {}
    fun createLocaleList(locales: Array<java.util.Locale>) = android.os.LocaleList(*locales)
    fun createNotificationChannel(id: String, name: CharSequence, importance: Int) =
        android.app.NotificationChannel(id, name, importance)
    fun stopForeground(service: MediaNotificationService, flags: Int) = service.stopForeground(flags)
    fun createAudioFocusRequestBuilder(focusGain: Int) =
        android.media.AudioFocusRequest.Builder(focusGain)
}
