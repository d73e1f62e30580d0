/*
 * Extracts the privacy-policy accepted time from each Preferences snapshot and emits it
 * downstream; a missing key yields 0, which collectors cannot tell apart from a stored zero.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PrivacyPolicyAcceptedTimeCollector(
    private val collector: FlowCollector<Long>,
    private val manager: StorageManager,
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        val time = value[manager.PRIVACY_POLICY_ACCEPTED_TIME_KEY] ?: 0L
        collector.emit(time)
    }
}
