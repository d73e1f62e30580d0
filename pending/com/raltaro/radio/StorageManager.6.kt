package com.raltaro.radio

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Synchronous wrapper over one Preferences DataStore. Every getter falls back to a fixed default
 * and every setter swallows failures, so callers never see an exception.
 */
class StorageManager(context: Context) {

    /**
     * Built from the application context so the store is not tied to the lifetime of the Context
     * passed in.
     */
    private val dataStore: DataStore<Preferences> = context.applicationContext.stationDataStore

    fun getCurrentTrack(): String {
        return try {
            // first() reads one snapshot and does not observe later changes. A missing key and a
            // failed read both return "", so callers cannot tell them apart.
            runDataStore { dataStore.data.map { it[CURRENT_TRACK_KEY] ?: "" }.first() }
        } catch (e: Exception) {
            ""
        }
    }

    fun saveShowPlayer(show: Boolean) {
        try {
            // A failed write is silently dropped and the previous value stays.
            runDataStore { dataStore.edit { it[SHOW_PLAYER_KEY] = show } }
        } catch (e: Exception) {}
    }

    fun shouldShowPlayer(): Boolean {
        return try {
            runDataStore { dataStore.data.map { it[SHOW_PLAYER_KEY] ?: false }.first() }
        } catch (e: Exception) {
            false
        }
    }

    fun getThemeMode(): String {
        return try {
            // The missing-key default and the failure default are both "dark". Keep them equal
            // when changing either.
            runDataStore { dataStore.data.map { it[THEME_MODE_KEY] ?: "dark" }.first() }
        } catch (e: Exception) {
            "dark"
        }
    }

    fun saveThemeMode(mode: String) {
        try {
            runDataStore { dataStore.edit { it[THEME_MODE_KEY] = mode } }
        } catch (e: Exception) {}
    }

    fun isAutoStart(): Boolean {
        return try {
            runDataStore { dataStore.data.map { it[AUTO_START_KEY] ?: false }.first() }
        } catch (e: Exception) {
            false
        }
    }

    fun saveAutoStart(enabled: Boolean) {
        try {
            runDataStore { dataStore.edit { it[AUTO_START_KEY] = enabled } }
        } catch (e: Exception) {}
    }

    fun isAutoSwitch(): Boolean {
        return try {
            runDataStore { dataStore.data.map { it[AUTO_SWITCH_KEY] ?: false }.first() }
        } catch (e: Exception) {
            false
        }
    }

    fun saveAutoSwitch(enabled: Boolean) {
        try {
            runDataStore { dataStore.edit { it[AUTO_SWITCH_KEY] = enabled } }
        } catch (e: Exception) {}
    }

    fun getAutoSwitchInterval(): Int {
        return try {
            runDataStore { dataStore.data.map { it[AUTO_SWITCH_INTERVAL_KEY] ?: 30 }.first() }
        } catch (e: Exception) {
            30
        }
    }

    fun saveAutoSwitchInterval(interval: Int) {
        try {
            // Stored exactly as given, with no range check, so zero or negative values reach
            // readers unchanged.
            runDataStore { dataStore.edit { it[AUTO_SWITCH_INTERVAL_KEY] = interval } }
        } catch (e: Exception) {}
    }

    fun isAnnounceTime(): Boolean {
        return try {
            runDataStore { dataStore.data.map { it[ANNOUNCE_TIME_KEY] ?: false }.first() }
        } catch (e: Exception) {
            false
        }
    }
}
