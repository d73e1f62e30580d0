/*
 * Holds the result of one status check: defaults stand for values not found, and a non-empty error
 * marks a failed check.
 */
package com.raltaro.radio

data class StreamStatus(
    val isOnline: Boolean,
    val bitrate: String = "",
    val listeners: Int = 0,
    val maxListeners: Int = 0,
    val uniqueListeners: Int = 0,
    val streamName: String = "",
    val streamWebsite: String = "",
    val error: String = ""
)
