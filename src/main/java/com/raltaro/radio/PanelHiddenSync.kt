/*
 * Copies the incoming panel-hidden value into local state, writing only when it differs.
 */
package com.raltaro.radio

import androidx.compose.runtime.MutableState

fun syncPanelHidden(
    isPanelHidden: Boolean,
    localIsPanelHidden: MutableState<Boolean>,
) {
    if (localIsPanelHidden.value != isPanelHidden) {
        localIsPanelHidden.value = isPanelHidden
    }
}
