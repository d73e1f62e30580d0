/*
 * Subclassing TypeToken captures the full List<RadioStation> type so Gson can handle it despite
 * erasure.
 */
package com.raltaro.radio

import com.google.gson.reflect.TypeToken
import com.raltaro.radio.data.RadioStation

class StationsCacheTypeToken : TypeToken<List<RadioStation>>()
