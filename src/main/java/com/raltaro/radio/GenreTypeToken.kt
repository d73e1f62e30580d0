/*
 * Gson type token that decodes a genre listing response.
 */
package com.raltaro.radio

import com.google.gson.reflect.TypeToken

class GenreTypeToken : TypeToken<MyServerApi.GenreResponse>()
