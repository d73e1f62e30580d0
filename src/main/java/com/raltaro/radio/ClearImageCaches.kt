/*
 * Empties the application image loader's memory and disk caches where present, and swallows any
 * exception.
 */
package com.raltaro.radio

suspend fun clearImageCaches() {
    try {
        com.raltaro.radio.RadioApplication.imageLoader.memoryCache?.clear()
        com.raltaro.radio.RadioApplication.imageLoader.diskCache?.clear()
    } catch (e: Exception) {
        // Clearing the caches is best-effort.
    }
}
