/*
 * A Compose effect disposal handle that unregisters its listener from StationNameFixer.
 */
package com.raltaro.radio

import androidx.compose.runtime.DisposableEffectResult

class StationListenerEffect(
    private val listener: (String, String) -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        com.raltaro.radio.StationNameFixer.removeListener(listener)
    }
}
