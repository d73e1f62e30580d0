/*
 * Holds the single smoothed amplitude array that the visualizer reads, fed through update. Update
 * drops calls while paused and throttles to one call per 40 ms. It also skips unchanged frames and
 * trims or zero-pads to a bar count chosen from MemoryMonitor's state. It then eases each bar
 * toward its new value. Reset, pause and resume work on the same mutable fields.
 */
package com.raltaro.radio

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// ==================== ЕДИНЫЙ ИСТОЧНИК ДАННЫХ ДЛЯ ВИЗУАЛИЗАЦИИ ====================
object AudioWaveformState {
	private const val TAG = "App"

	private val _amplitudes = MutableStateFlow(FloatArray(32))
	val amplitudes: StateFlow<FloatArray> = _amplitudes.asStateFlow()

	// Сглаживание
	private const val attack = 0.15f
	private const val release = 0.92f
	private var previousAmplitudes = FloatArray(32)
	private var lastUpdateTime = 0L
	private var isPaused = false

	// Флаг для оптимизации
	private var lastAmplitudesHash = 0
	private var updateCounter = 0
	private var skippedUpdates = 0

	// Константы для памяти
	private const val DEFAULT_BARS = 32
	private const val LOW_MEMORY_BARS = 16
	private const val CRITICAL_MEMORY_BARS = 8

	fun update(newAmplitudes: FloatArray) {
		if (isPaused) return
		// Проверка состояния памяти
		if (MemoryMonitor.shouldClearMemory()) {
			reset()
			return
		}

		val currentTime = System.currentTimeMillis()
		if (currentTime - lastUpdateTime < 40) {
			skippedUpdates++
			return
		}
		lastUpdateTime = currentTime

		val currentHash = newAmplitudes.contentHashCode()
		// Repeats are skipped only after more than 10 published updates; the hash is a cheap first
		// test, and contentEquals then compares the new input with the last smoothed output.
		if (currentHash == lastAmplitudesHash && updateCounter > 10 && previousAmplitudes.contentEquals(newAmplitudes)) {
			return
		}
		lastAmplitudesHash = currentHash

		// Memory pressure lowers the bar count to 16 or 8, and the critical check wins over low
		// memory.
		val targetSize = when {
			MemoryMonitor.memoryState.value.isCritical -> CRITICAL_MEMORY_BARS
			MemoryMonitor.memoryState.value.isLowMemory -> LOW_MEMORY_BARS
			else -> DEFAULT_BARS
		}

		val normalizedNew = if (newAmplitudes.size >= targetSize) {
			newAmplitudes.copyOfRange(0, targetSize)
		} else {
			FloatArray(targetSize) { i -> if (i < newAmplitudes.size) newAmplitudes[i] else 0f }
		}

		val smoothed = FloatArray(normalizedNew.size)
		// Resizes the previous frame to match, so a change in bar count keeps the overlapping bars
		// and starts any new bars at zero.
		val normalizedPrev = if (previousAmplitudes.size >= normalizedNew.size) {
			previousAmplitudes.copyOfRange(0, normalizedNew.size)
		} else {
			FloatArray(normalizedNew.size) { i -> if (i < previousAmplitudes.size) previousAmplitudes[i] else 0f }
		}

		for (i in normalizedNew.indices) {
			val target = normalizedNew[i]
			val current = if (i in normalizedPrev.indices) normalizedPrev[i] else 0f
			// Rising bars keep 15% of the old value and move fast, while falling bars keep 92% and
			// decay slowly: current 0 and target 1 gives 0.85, and current 1 and target 0 gives
			// 0.92.
			val speed = if (target > current) attack else release
			smoothed[i] = current * speed + target * (1 - speed)
		}

		previousAmplitudes = smoothed

		_amplitudes.value = smoothed
		updateCounter++
	}

	fun reset() {
		// Keeps the current bar count but zeroes the values and clears the throttle and
		// change-detection state, so the next update passes both checks at once.
		previousAmplitudes = FloatArray(previousAmplitudes.size)
		_amplitudes.value = FloatArray(previousAmplitudes.size)
		updateCounter = 0
		lastAmplitudesHash = 0
		skippedUpdates = 0
		lastUpdateTime = 0L
	}

	fun pause() {
		isPaused = true
	}

	fun resume() {
		isPaused = false
	}
}
