/*
 * Gson type token that captures the generic List<RadioStation> type for deserialization.
 */
package com.raltaro.radio

import com.google.gson.reflect.TypeToken
import com.raltaro.radio.data.RadioStation

/**
 * The internal constructor limits creation to this module.
 */
class MainGenreStationsCacheType internal constructor() : TypeToken<List<RadioStation>>()
