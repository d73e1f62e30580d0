/*
 * Gson type token that keeps the generic List<String> type for parsing.
 */
package com.raltaro.radio

import com.google.gson.reflect.TypeToken

internal val CountryOrderTypeToken = object : TypeToken<List<String>>() {}
