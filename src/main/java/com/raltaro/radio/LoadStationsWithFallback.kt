/*
 * Runs primaryLoad once in a coroutine scope; its result or exception passes through.
 */
package com.raltaro.radio

import kotlinx.coroutines.coroutineScope

internal suspend fun <T> loadStationsWithFallback(primaryLoad: suspend () -> T): T =
    coroutineScope { primaryLoad() }
