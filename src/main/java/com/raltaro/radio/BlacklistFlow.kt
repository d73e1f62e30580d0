/*
 * Reads the blacklist synchronously: it blocks on the first preferences emission, then parses the
 * stored JSON string into a list.
 */
package com.raltaro.radio

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking

val StorageManager.blacklist: List<String>
    get() {
        // The blacklist is stored as a JSON array string
        val json = runBlocking {
            context.dataStore.data.map { preferences -> preferences[BLACKLIST_KEY] ?: "" }.first()
        }
        val type = BlacklistTypeToken.type
        // A null parse result becomes an empty list.
        return gson.fromJson<List<String>>(json, type) ?: emptyList()
    }
