/*
 * Runs the given suspend block in the caller's coroutine and returns its result unchanged.
 */
package com.raltaro.radio

import kotlinx.coroutines.CoroutineScope

suspend fun <T> CoroutineScope.runDataStore(block: suspend () -> T): T = block()
