/*
 * Two flags that default to false, and a targetApp that defaults to null.
 */
package com.raltaro.radio

data class ShareConfirmationState(
    val isConfirmed: Boolean = false,
    val showDialog: Boolean = false,
    val targetApp: String? = null
)
