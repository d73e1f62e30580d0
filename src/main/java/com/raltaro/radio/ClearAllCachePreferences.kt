/*
 * Resets app state in a MutablePreferences by removing a fixed set of StorageManager keys:
 * settings, playback state, active genres, genre order and favourite sub-genres.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Удаляет из DataStore настройки приложения и состояние плеера
 */
internal fun StorageManager.clearAllCachePreferences(preferences: MutablePreferences) {
    // Настройки и состояние воспроизведения
    preferences.remove(THEME_MODE_KEY)
    // Removing an absent key changes nothing, so this also works on a store that was only partly
    // filled.
    preferences.remove(AUTO_START_KEY)
    preferences.remove(AUTO_SWITCH_KEY)
    preferences.remove(AUTO_SWITCH_INTERVAL_KEY)
    preferences.remove(ANNOUNCE_TIME_KEY)
    preferences.remove(BLACKLIST_KEY)
    preferences.remove(SELECTED_LANGUAGE_KEY)
    preferences.remove(GUEST_MODE_KEY)
    preferences.remove(CURRENT_STATION_KEY)
    preferences.remove(IS_PLAYING_KEY)
    preferences.remove(CURRENT_TRACK_KEY)
    preferences.remove(SHOW_PLAYER_KEY)
    preferences.remove(LAST_SWITCH_TIME_KEY)
    preferences.remove(IS_TRACK_CHANGED_KEY)
    preferences.remove(CURRENT_TRACK_NAME_KEY)
    preferences.remove(AUTO_SWITCH_ACTIVE_KEY)
    // Жанры и сохраненные любимые поджанры
    preferences.remove(ACTIVE_GENRES_KEY)
    preferences.remove(GENRE_ORDER_KEY)
    // Navigation, recent-station and station-cache keys stay untouched here, because the other
    // clear functions remove those.
    preferences.remove(FAVORITE_SUB_GENRES_KEY)
}
