/*
 * Saves under COUNTRY_STATIONS_VIEW_MODE_KEY whether country stations use the list view, true
 * meaning list.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun StorageManager.countryStationsViewModeEdit(prefs: MutablePreferences, isListView: Boolean) {
        prefs[COUNTRY_STATIONS_VIEW_MODE_KEY] = isListView
    }
