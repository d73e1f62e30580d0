package com.raltaro.radio

/**
 * Defaults make the no-argument instance an offline stream with empty text and zero listeners and
 * bitrate.
 */
data class StreamDetails(

    val streamUrl: String = "",
    val title: String = "",
    val streamTitle: String = "",
    val streamDescription: String = "",
    val annotation: String = "",
    val info: String = "",
    val currentListeners: Int = 0,
    val peakListeners: Int = 0,
    val streamGenre: String = "",
    val contentType: String = "",
    val bitrate: Int = 0,
    val isOnline: Boolean = false,
    val statusMessage: String = ""

)
