/*
 * Drops the cached station list and its cache time, so StationsCacheTimeMapFlow then reports 0.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Удаляет старый кэш станций
 */
internal fun StorageManager.clearOldCachePreferences(preferences: MutablePreferences) {
    preferences.remove(STATIONS_CACHE_KEY)
    preferences.remove(STATIONS_CACHE_TIME_KEY)
}
