package com.raltaro.radio.data

/**
 * A station as the radio-browser API and the app's own server describe it (Gson reads it by field
 * name). customName is the favourite's name given by the user; originalName, the name before a fix.
 */
data class RadioStation(
    val stationuuid: String = "",
    val name: String = "",
    val url: String? = null,
    val url_resolved: String? = null,
    val favicon: String? = null,
    val country: String? = null,
    val countrycode: String? = null,
    val language: String? = null,
    val tags: String? = null,
    val votes: Int? = null,
    val clickcount: Int? = null,
    val bitrate: Int? = null,
    val codec: String? = null,
    val customName: String? = null,
    val originalName: String? = null
)
