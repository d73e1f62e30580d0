/*
 * Asks the JVM for garbage collection twice, through System and Runtime.
 */
package com.raltaro.radio

suspend fun runGarbageCollection() {
    System.gc()
    Runtime.getRuntime().gc()
}
