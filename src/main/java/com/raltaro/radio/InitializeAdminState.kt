/*
 * Sets the Compose admin flag, the checked marker and guest mode from StationNameFixer, which must
 * be initialized before isAdminDevice is queried.
 */
package com.raltaro.radio

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun MainActivity.initializeAdminState(
    context: Context,
    isAdmin: MutableState<Boolean>,
    adminChecked: MutableState<Boolean>,
    guestMode: MutableState<Boolean>
) {
    try {
        com.raltaro.radio.StationNameFixer.initialize(context)
        val isAdminDevice = com.raltaro.radio.StationNameFixer.isAdminDevice()

        isAdmin.value = isAdminDevice
        adminChecked.value = true

        // Only admin devices restore the stored guest mode, and every other device is forced out
        // of it.
        if (isAdminDevice) {
            guestMode.value = storageManager.getGuestMode()
        } else {
            guestMode.value = false
        }

    } catch (e: Exception) {
        // Any failure counts as non-admin, and adminChecked still ends up true on both paths.
        isAdmin.value = false
        adminChecked.value = true
        guestMode.value = false
    }
}
