/*
 * Keeps List<RadioStation> available to Gson at runtime; the internal constructor limits
 * instantiation to this module.
 */
package com.raltaro.radio

import com.google.gson.reflect.TypeToken
import com.raltaro.radio.data.RadioStation

class RecentStationsTypeToken internal constructor() : TypeToken<List<RadioStation>>()
