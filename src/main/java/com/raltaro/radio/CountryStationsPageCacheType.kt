/*
 * Subclassing TypeToken keeps the List<RadioStation> type argument available to Gson at runtime.
 */
package com.raltaro.radio

import com.google.gson.reflect.TypeToken
import com.raltaro.radio.data.RadioStation

class CountryStationsPageCacheType : TypeToken<List<RadioStation>>()
