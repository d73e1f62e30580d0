/*
 * Gson type token that keeps the generic List<RadioStation> type for parsing.
 */
package com.raltaro.radio

import com.google.gson.reflect.TypeToken
import com.raltaro.radio.data.RadioStation

internal val CountryGenreCacheTypeToken = object : TypeToken<List<RadioStation>>() {}
