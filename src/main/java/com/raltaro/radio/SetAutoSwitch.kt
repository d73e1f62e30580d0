/*
 * Stores the auto-switch flag under the manager's key during a preferences edit.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setAutoSwitch(manager: StorageManager, enabled: Boolean) { this[manager.AUTO_SWITCH_KEY] = enabled }
