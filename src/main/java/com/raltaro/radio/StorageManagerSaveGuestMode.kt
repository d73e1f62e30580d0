/*
 * Writes the guest-mode flag into a caller-supplied preferences batch, replacing any earlier
 * value.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.MutablePreferences

internal fun StorageManager.saveGuestMode(preferences: MutablePreferences, enabled: Boolean) {
    preferences[GUEST_MODE_KEY] = enabled
}
