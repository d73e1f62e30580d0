/*
 * Stores the auto-switch HTTPS flag under the manager's key during a preferences edit.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setAutoSwitchHttps(manager: StorageManager, enabled: Boolean) { this[manager.AUTO_SWITCH_HTTPS_KEY] = enabled }
