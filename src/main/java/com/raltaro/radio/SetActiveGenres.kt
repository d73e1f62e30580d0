/*
 * Stores the active-genres JSON string under the manager's key during a preferences edit.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setActiveGenres(manager: StorageManager, json: String) { this[manager.ACTIVE_GENRES_KEY] = json }
