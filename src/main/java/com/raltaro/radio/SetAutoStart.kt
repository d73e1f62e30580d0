/*
 * Stores the auto-start flag under the manager's key during a preferences edit.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setAutoStart(manager: StorageManager, enabled: Boolean) { this[manager.AUTO_START_KEY] = enabled }
