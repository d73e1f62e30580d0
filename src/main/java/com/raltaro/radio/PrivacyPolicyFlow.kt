/*
 * Turns a flow of stored preferences into a Boolean flow of the privacy-policy acceptance flag,
 * giving one value for each upstream emission.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PrivacyPolicyFlow(private val upstream: Flow<Preferences>, private val manager: StorageManager) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(PrivacyPolicyMappedCollector<Preferences>(collector, manager))
    }
}
