/*
 * Subclassing TypeToken keeps the RadioStation type available so Gson can read a single station.
 */
package com.raltaro.radio

import com.google.gson.reflect.TypeToken
import com.raltaro.radio.data.RadioStation

class CurrentStationType : TypeToken<RadioStation>()
