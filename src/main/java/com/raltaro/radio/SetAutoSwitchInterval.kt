/*
 * Stores the auto-switch interval number under the manager's key during a preferences edit.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setAutoSwitchInterval(manager: StorageManager, interval: Int) { this[manager.AUTO_SWITCH_INTERVAL_KEY] = interval }
