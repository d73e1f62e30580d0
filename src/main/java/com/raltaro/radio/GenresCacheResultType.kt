/*
 * Gson TypeToken keeping the full List<GenreStations?>? type despite JVM generic erasure.
 */
package com.raltaro.radio

import com.google.gson.reflect.TypeToken

class GenresCacheResultType : TypeToken<List<GenreStations?>?>()
