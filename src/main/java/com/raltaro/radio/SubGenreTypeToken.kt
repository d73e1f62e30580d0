/*
 * Gson type token for decoding a sub-genre response into GenreResponse.
 */
package com.raltaro.radio

import com.google.gson.reflect.TypeToken

class SubGenreTypeToken : TypeToken<MyServerApi.GenreResponse>()
