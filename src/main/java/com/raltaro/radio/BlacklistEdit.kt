/*
 * Overwrites the blacklist JSON held under BLACKLIST_KEY in the passed preferences.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun StorageManager.blacklistEdit(prefs: MutablePreferences, json: String) { prefs[BLACKLIST_KEY] = json }
