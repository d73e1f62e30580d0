/*
 * Receives each preferences snapshot and passes only the privacy-policy acceptance flag
 * downstream.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PrivacyPolicyMappedCollector<T>(private val downstream: FlowCollector<Boolean>, private val manager: StorageManager) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key reads as false, so a store that has never been written emits false.
        downstream.emit(value[manager.PRIVACY_POLICY_ACCEPTED_KEY] ?: false)
    }
}
