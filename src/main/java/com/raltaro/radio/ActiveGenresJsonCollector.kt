/*
 * Reads the active-genres JSON from each Preferences snapshot and passes it on as a String to the
 * downstream collector.
 */
package com.raltaro.radio

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

/**
 * Передаёт дальше JSON активных жанров (пустая строка, если его нет)
 */
class ActiveGenresJsonCollector<T>(
    private val downstream: FlowCollector<String>,
    private val manager: StorageManager
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {

        // A missing key gives an empty string, so downstream receives one non-null String for
        // every snapshot.
        val genresJson =
            value[manager.ACTIVE_GENRES_KEY]
                ?: ""

        downstream.emit(genresJson)
    }
}
