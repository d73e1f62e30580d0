/*
 * Gson TypeToken that keeps List<String?>? available at runtime for deserialization.
 */
package com.raltaro.radio

import com.google.gson.reflect.TypeToken

class GenreOrderType : TypeToken<List<String?>?>()
