/*
 * Polls the shared memory state on the main thread and, when usage passes a threshold, clears
 * image caches, resets waveform state, clears the storage cache and asks for garbage collection.
 * Nothing runs until start is called, and stop cancels the loop.
 */
package com.raltaro.radio

import android.content.Context
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MemoryCleaner(private val context: Context) {
    
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private val handler = Handler(Looper.getMainLooper())

    private var cleanJob: Job? = null
    
    companion object {
        private const val CLEAN_INTERVAL_MS = 30_000L
        private const val MEMORY_THRESHOLD_GB = 0.8f
    }
    
    fun start() {
        // Cancelling any earlier job first means repeated start calls leave only one polling loop.
        cleanJob?.cancel()
        cleanJob = scope.launch {
            // The first check comes only after a full 30-second wait.
            delay(CLEAN_INTERVAL_MS)
            while (true) {
                val state = MemoryMonitor.memoryState.value
                // For example, usagePercent 85 gives 0.85, which exceeds 0.8 and triggers
                // cleanMemory.
                val usageGB = state.usagePercent / 100f

                if (usageGB > MEMORY_THRESHOLD_GB) {
                    cleanMemory()
                }

                delay(CLEAN_INTERVAL_MS)
            }
        }
    }
    
    fun stop() {
        cleanJob?.cancel()
        cleanJob = null
    }

    
    /**
     * The steps run in order, and each cache step catches its own exceptions so later steps still
     * run.
     */
    private suspend fun cleanMemory() {
        try {
            withContext(Dispatchers.IO) {
                try {
                    RadioApplication.imageLoader.memoryCache?.clear()
                    RadioApplication.imageLoader.diskCache?.clear()
                } catch (e: Exception) {}
            }

            // This reset runs on the main dispatcher, between the two IO steps.
            AudioWaveformState.reset()

            withContext(Dispatchers.IO) {
                try {
                    val manager = FirebaseStorageManager(context)
                    manager.clearAllCache()
                } catch (e: Exception) {}
            }

            withContext(Dispatchers.Default) {
                System.gc()
                Runtime.getRuntime().gc()
            }

        } catch (e: Exception) {}
    }
}
