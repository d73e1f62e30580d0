/*
 * Gson type token for decoding a country sub-genre response.
 */
package com.raltaro.radio

import com.google.gson.reflect.TypeToken

class CountrySubGenreTypeToken : TypeToken<MyServerApi.GenreResponse>()
