/*
 * Removes every preference whose key name contains the given genre text, ignoring case.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Удаляет кэш жанра по ключам DataStore
 */
internal fun clearGenreCachePreferences(preferences: MutablePreferences, genre: String) {
    val genreLower = genre.lowercase()
    // For genre "Rock", keys containing "rock", "ROCK" or "Rock" anywhere in their name are
    // removed.
    preferences.asMap().keys
        .filter { it.toString().contains(genreLower, ignoreCase = true) }
        .forEach { preferences.remove(it) }
}
