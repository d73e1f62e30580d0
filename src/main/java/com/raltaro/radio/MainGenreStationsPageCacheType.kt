/*
 * Gson type token that keeps the List<RadioStation> element type available at runtime.
 */
package com.raltaro.radio

import com.google.gson.reflect.TypeToken
import com.raltaro.radio.data.RadioStation

/**
 * Only code in this module can construct it.
 */
class MainGenreStationsPageCacheType internal constructor() : TypeToken<List<RadioStation>>()
