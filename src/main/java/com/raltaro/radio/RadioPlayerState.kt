/*
 * An immutable snapshot of the radio player: the selected station, playback and buffering
 * progress, stream details, favorites, settings, and flags for the UI and navigation. New states
 * can be derived with the data-class copy.
 */
package com.raltaro.radio

import com.raltaro.radio.data.RadioStation

/**
 * Every parameter has a default, so RadioPlayerState() means no station, stopped, not buffering,
 * nothing buffered, with default Settings.
 */
data class RadioPlayerState(
    val currentStation: RadioStation? = null,
    val isPlaying: Boolean = false,
    val currentTrack: String = "",
    val showPlayerScreen: Boolean = false,
    val favorites: List<RadioStation> = emptyList(),
    val isBuffering: Boolean = false,
    val bufferedPercentage: Int = 0,
    val loadedBytes: Long = 0L,
    val totalBytes: Long = 0L,
    val bitrate: Int = 0,
    val codec: String = "",
    val settings: Settings = Settings(),
    val openSettingsWithBlacklist: Boolean = false,
    val statusMessage: String? = null,
    val resolvedUrl: String? = null,
    val isNavigationSwitch: Boolean = false
) {
    fun logState(tag: String = "RadioPlayerState") {
        // Логи состояния отключены
    }
}
