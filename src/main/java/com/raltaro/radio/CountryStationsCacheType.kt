/*
 * Captures the generic List<RadioStation> type so Gson can deserialize it despite type erasure.
 */
package com.raltaro.radio

import com.google.gson.reflect.TypeToken
import com.raltaro.radio.data.RadioStation

class CountryStationsCacheType : TypeToken<List<RadioStation>>()
