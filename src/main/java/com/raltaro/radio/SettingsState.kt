/*
 * Immutable settings snapshot whose defaults give the initial values; change it with copy().
 */
package com.raltaro.radio

data class SettingsState(
    val themeMode: String = "auto",
    val autoStartStation: Boolean = false,
    val autoSwitchStations: Boolean = false,
    val autoSwitchInterval: Int = 30,
    val announceTime: Boolean = false,
    val blacklistTracks: List<String> = emptyList()
)
