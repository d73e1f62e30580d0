/*
 * Gson TypeToken capturing List<String?>? so the generic type survives erasure when deserializing.
 */
package com.raltaro.radio

import com.google.gson.reflect.TypeToken

class FavoriteSubGenresType : TypeToken<List<String?>?>()
