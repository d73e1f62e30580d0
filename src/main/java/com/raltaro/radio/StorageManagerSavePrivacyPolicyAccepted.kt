/*
 * Records the privacy-policy choice, and stamps the time when it is accepted.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.MutablePreferences

internal fun StorageManager.savePrivacyPolicyAccepted(
    preferences: MutablePreferences,
    accepted: Boolean
) {
    preferences[PRIVACY_POLICY_ACCEPTED_KEY] = accepted
    // Declining keeps any earlier acceptance time, because it is not cleared.
    if (accepted) preferences[PRIVACY_POLICY_ACCEPTED_TIME_KEY] = System.currentTimeMillis()
}
