/*
 * Stores the announce-time flag under the manager's key during a preferences edit.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setAnnounceTime(manager: StorageManager, enabled: Boolean) { this[manager.ANNOUNCE_TIME_KEY] = enabled }
