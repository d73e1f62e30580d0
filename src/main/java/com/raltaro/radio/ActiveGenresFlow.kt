/*
 * Reads the stored active-genre list by blocking on the preferences flow's first emission and
 * parsing it with Gson.
 */
package com.raltaro.radio

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking

val StorageManager.activeGenres: List<String>
    get() {
        // Active genres are stored as a JSON array string
        val json = runBlocking {
            context.dataStore.data.map { preferences -> preferences[ACTIVE_GENRES_KEY] ?: "" }.first()
        }
        val type = ActiveGenresTypeToken.type
        return try {
            // A parse failure or a null result yields an empty list.
            gson.fromJson<List<String>>(json, type) ?: emptyList()
        } catch (e: Exception) { emptyList() }
    }
