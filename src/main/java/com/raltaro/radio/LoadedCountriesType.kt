/*
 * Subclassing TypeToken keeps the List<String> type argument available to Gson at runtime.
 */
package com.raltaro.radio

import com.google.gson.reflect.TypeToken

class LoadedCountriesType : TypeToken<List<String>>()
