/*
 * User preferences with defaults: dark theme, all auto features off, an auto-switch interval of
 * 30, and an empty track blacklist.
 */
package com.raltaro.radio

data class Settings(
    val themeMode: String = "dark",
    val autoStartStation: Boolean = false,
    val autoSwitchStations: Boolean = false,
    val autoSwitchInterval: Int = 30,
    val announceTime: Boolean = false,
    val blacklistTracks: List<String> = emptyList()
) {
    fun logSettings(tag: String = "Settings") {
        // Логи настроек отключены
    }
}
