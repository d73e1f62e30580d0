/*
 * Gson type token that decodes a JSON array of radio stations.
 */
package com.raltaro.radio

import com.google.gson.reflect.TypeToken
import com.raltaro.radio.data.RadioStation

class StationListTypeToken : TypeToken<List<RadioStation>>()
