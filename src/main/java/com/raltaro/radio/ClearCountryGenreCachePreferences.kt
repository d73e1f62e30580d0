/*
 * Removes cached country/genre entries by comparing every key name with two base key names from
 * StorageManager.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Удаляет кэш стран/жанров по ключам DataStore
 */
internal fun StorageManager.clearCountryGenreCachePreferences(preferences: MutablePreferences) {
    // Matching is by prefix, so the base keys and any key whose name starts with either name are
    // removed.
    preferences.asMap().keys.forEach { key ->
        if (key.toString().startsWith(COUNTRY_GENRE_CACHE_KEY.name) ||
            key.toString().startsWith(COUNTRY_GENRE_LIST_KEY.name)
        ) {
            preferences.remove(key)
        }
    }
}
