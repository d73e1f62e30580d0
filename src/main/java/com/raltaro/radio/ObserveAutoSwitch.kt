/*
 * Registers a callback on the HTTPS manager that shows a long toast on each automatic switch and
 * restarts the current station on the new URL.
 */
package com.raltaro.radio

import android.content.Context

fun MainActivity.observeAutoSwitch(
    httpManager: HttpsManager,
    context: Context,
    useRussianStrings: Boolean
) {
    // The message is a fixed Russian string when useRussianStrings is set, and otherwise comes
    // from a string resource.
    httpManager.onAutoSwitch = { newUrl ->
        val message = if (useRussianStrings) {
            "Автоматически переключено на защищённое HTTPS соединение"
        } else {
            context.getString(R.string.automatically_switched_to_secure)
        }
        android.widget.Toast.makeText(
            context,
            message,
            android.widget.Toast.LENGTH_LONG
        ).show()

        val currentStation = radioPlayerManager.state.value.currentStation
        if (currentStation != null && currentStation.url?.startsWith("http://") == true) {
            val httpsStation = currentStation.copy(
                url_resolved = newUrl,
                url = newUrl
            )
            radioPlayerManager.playStation(httpsStation)
        }
    }
}
