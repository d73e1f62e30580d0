/*
 * Typed DataStore keys: recent stations, a station list cache stored as a string, and that cache's
 * timestamp as a long.
 */
package com.raltaro.radio.data

import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

object PreferencesKeys {
    val RECENT_STATIONS = stringPreferencesKey("recent_stations")
    val STATIONS_CACHE = stringPreferencesKey("stations_cache")
    val STATIONS_CACHE_TIMESTAMP = longPreferencesKey("stations_cache_timestamp")

}
