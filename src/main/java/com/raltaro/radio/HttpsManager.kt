/*
 * Checks whether a station's plain-HTTP stream URL also works over HTTPS and publishes the result
 * through checkState. Each check cancels the previous one and runs checkHttpsWithRetry on the IO
 * dispatcher, copying its status and progress into the flow, then writes a final completed state.
 * When the stored auto-switch preference is on and HTTPS works, onAutoSwitch receives the HTTPS
 * URL.
 */
package com.raltaro.radio

import android.content.Context
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class HttpsManager(private val context: Context) {

    /**
     * isHttpsAvailable stays null until a check finishes. On a finished probe, progress ends at 1
     * on success and 0.5 on failure.
     */
    data class HttpsCheckState(
        val stationId: String = "",
        val isHttpsAvailable: Boolean? = null,
        val isChecking: Boolean = false,
        val isCompleted: Boolean = false,
        val httpsUrl: String? = null,
        val reason: String = "",
        val status: String = "",
        val progress: Float = 0f
    )

    private val storageManager = StorageManager(context)
    private val _checkState = MutableStateFlow(HttpsCheckState())
    val checkState: StateFlow<HttpsCheckState> = _checkState.asStateFlow()
    /**
     * Only the latest check is kept, so a new call or resetCheckState cancels the one in flight.
     */
    private var checkJob: Job? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * This is read from storage only once, at construction. setAutoSwitchHttps then keeps memory
     * and storage in step.
     */
    private val _autoSwitchHttps = MutableStateFlow(storageManager.getAutoSwitchHttps())
    val autoSwitchHttps: StateFlow<Boolean> = _autoSwitchHttps.asStateFlow()

    fun setAutoSwitchHttps(enabled: Boolean) {
        _autoSwitchHttps.value = enabled
        storageManager.saveAutoSwitchHttps(enabled)
    }

    fun checkHttpsForStation(url: String, stationId: String) {
        checkJob?.cancel()
        // An https URL needs no probe, so it is marked completed at once.
        if (url.startsWith("https://", ignoreCase = true)) {
            _checkState.value = HttpsCheckState(
                stationId = stationId,
                isHttpsAvailable = true, isChecking = false, isCompleted = true,
                status = "✅ Уже HTTPS"
            )
            return
        }
        // A finished check for the same station is not repeated. resetCheckStateForStation clears
        // the state so the station can be checked again.
        if (_checkState.value.stationId == stationId && _checkState.value.isCompleted) return

        _checkState.value = HttpsCheckState(
            stationId = stationId, isChecking = true, isCompleted = false,
            status = "🔄 Проверка HTTPS...", progress = 0f
        )

        checkJob = scope.launch {
            try {
                // Result is (HTTPS available, reason)
                val (isAvailable, reason) = withContext(Dispatchers.IO) {
                    checkHttpsWithRetry(
                        context = context,
                        url = url,
                        onProgress = { status, progress ->
                            _checkState.value = _checkState.value.copy(status = status, progress = progress)
                        }
                    )
                }
                val finalHttpsUrl = if (isAvailable) url.replaceFirst("http://", "https://", ignoreCase = true) else null
                val finalStatus = if (isAvailable) context.getString(R.string.https_available) else context.getString(R.string.https_unavailable)
                val finalProgress = if (isAvailable) 1f else 0.5f

                _checkState.value = HttpsCheckState(
                    stationId = stationId,
                    isHttpsAvailable = isAvailable, isChecking = false, isCompleted = true,
                    httpsUrl = finalHttpsUrl, reason = reason, status = finalStatus, progress = finalProgress
                )
                // finalHttpsUrl is never null here, because it is built whenever isAvailable is
                // true.
                if (isAvailable && _autoSwitchHttps.value) onAutoSwitch?.invoke(finalHttpsUrl!!)
            } catch (e: CancellationException) {
                // This is rethrown so that cancellation by a newer check or a reset ends the
                // coroutine instead of being reported as a failed check.
                throw e
            } catch (e: Exception) {
                _checkState.value = HttpsCheckState(
                    stationId = stationId, isHttpsAvailable = false, isChecking = false, isCompleted = true,
                    reason = e.message ?: "unknown_error", status = "❌ Ошибка проверки"
                )
            }
        }
    }

    fun resetCheckState() {
        checkJob?.cancel()
        _checkState.value = HttpsCheckState()
    }

    /**
     * State is cleared only when it belongs to the given station, so another station's result is
     * left alone.
     */
    fun resetCheckStateForStation(stationId: String) {
        if (_checkState.value.stationId == stationId) _checkState.value = HttpsCheckState()
    }

    var onAutoSwitch: ((String) -> Unit)? = null

    /**
     * useRussianStrings picks a fixed Russian text over the localized resource.
     */
    fun showAutoSwitchNotification(context: Context, useRussianStrings: Boolean) {
        val message = if (useRussianStrings) "Переключено на HTTPS" else context.getString(R.string.https_switched)
        android.widget.Toast.makeText(context, message, android.widget.Toast.LENGTH_SHORT).show()
    }
}
