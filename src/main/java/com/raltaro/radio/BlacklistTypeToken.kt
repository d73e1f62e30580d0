/*
 * Captures List<String> as a runtime type for Gson's blacklist parsing.
 */
package com.raltaro.radio

import com.google.gson.reflect.TypeToken

object BlacklistTypeToken : TypeToken<List<String>>()
