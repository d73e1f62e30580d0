/*
 * Holds metadata and status for one stream; every field has a default, so callers pass only the
 * fields they know.
 */
package com.raltaro.radio

/**
 * As a data class, copy changes single fields and equality compares all thirteen values.
 */
data class StreamDetails(

    val streamUrl: String = "",
    val streamName: String = "",
    val streamTitle: String = "",
    val streamDescription: String = "",
    val streamAnnotation: String = "",
    val streamInfo: String = "",
    val listenersCurrent: Int = 0,
    val listenersPeak: Int = 0,
    val genre: String = "",
    val contentType: String = "",
    val bitrate: Int = 0,
    val isOnline: Boolean = false,
    val errorMessage: String = ""

)
