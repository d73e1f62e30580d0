/*
 * Exposes a Preferences flow as a Flow<Long> of accepted times; each collect subscribes upstream
 * anew through a PrivacyPolicyAcceptedTimeCollector, one value per snapshot.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PrivacyPolicyAcceptedTimeFlow(
    private val upstream: Flow<Preferences>,
    private val manager: StorageManager,
) : Flow<Long> {

    override suspend fun collect(collector: FlowCollector<Long>) {
        upstream.collect(PrivacyPolicyAcceptedTimeCollector(collector, manager))
    }
}
