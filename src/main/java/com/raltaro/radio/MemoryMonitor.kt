package com.raltaro.radio

import android.app.ActivityManager
import android.content.Context
import android.os.Debug
import java.text.DecimalFormat
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Мониторинг памяти приложения с реальными показаниями
 * Управление кэшами и мониторинг в реальном времени
 */
object MemoryMonitor {

    // Константы для управления памятью
    private const val WARNING_THRESHOLD_MB = 300       // Предупреждение
    private const val CRITICAL_THRESHOLD_MB = 400      // Критическое значение
    private const val UPDATE_INTERVAL_MS = 30_000L    // 30 секунд между обновлениями
    private const val MAX_HISTORY_SIZE = 60            // Максимальный размер истории

    // Состояние мониторинга
    private val _isMonitoring = MutableStateFlow(false)
    val isMonitoring: StateFlow<Boolean> = _isMonitoring.asStateFlow()

    // Последние данные о памяти
    private val _memoryState = MutableStateFlow(MemoryState())
    val memoryState: StateFlow<MemoryState> = _memoryState.asStateFlow()

    // История использования памяти
    private val _history = MutableStateFlow<List<MemorySnapshot>>(emptyList())
    val history: StateFlow<List<MemorySnapshot>> = _history.asStateFlow()

    // Корутина мониторинга
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private var monitorJob: Job? = null

    // Форматтер для вывода
    private val df = DecimalFormat("#.##")

    /**
     * Every number defaults to zero until the first sample is published. The timestamp is set when
     * the object is built.
     */
    data class MemoryState(
        // Базовые показатели
        val usedMemory: Long = 0L,              // Используемая память в байтах
        val freeMemory: Long = 0L,              // Свободная память в байтах
        val totalMemory: Long = 0L,             // Общая память в байтах
        val maxMemory: Long = 0L,               // Максимальная доступная память

        // Проценты и единицы измерения
        val usedMemoryMB: Float = 0f,           // Используемая память в МБ
        val freeMemoryMB: Float = 0f,           // Свободная память в МБ
        val totalMemoryMB: Float = 0f,          // Общая память в МБ
        val maxMemoryMB: Float = 0f,            // Максимальная память в МБ
        val usagePercent: Float = 0f,           // Процент использования от максимума

        // Детальные метрики
        val nativeHeapSize: Long = 0L,          // Native heap (C/C++ память)
        val nativeHeapAllocated: Long = 0L,     // Выделено в native heap
        val nativeHeapFree: Long = 0L,          // Свободно в native heap

        // Дополнительные метрики
        val dalvikHeapSize: Long = 0L,          // Dalvik heap (Java память)
        val dalvikHeapAllocated: Long = 0L,     // Выделено в Dalvik heap
        val dalvikHeapFree: Long = 0L,         // Свободно в Dalvik heap
        val threadCount: Int = 0,               // Количество потоков

        // Флаги состояния
        val isLowMemory: Boolean = false,       // Низкий уровень памяти
        val isCritical: Boolean = false,        // Критический уровень

        // Временная метка
        val timestamp: Long = System.currentTimeMillis()
    )

    data class MemorySnapshot(
        val usedMB: Float,
        val totalMB: Float,
        val usagePercent: Float,
        val timestamp: Long
    )

    /**
     * Запускает мониторинг памяти
     */
    fun startMonitoring(context: Context) {
        // A second start while the loop runs would otherwise launch a second loop.
        if (_isMonitoring.value) return

        _isMonitoring.value = true
        val memoryManager = StorageManager(context)

        // The scope runs on Main, so stats collection and the flow updates happen on the main
        // thread.
        monitorJob = scope.launch {
            // The flag is checked once per round, after each delay.
            while (_isMonitoring.value) {
                val memoryState = collectMemoryStats(context)

                // Сохраняем состояние через StorageManager
                memoryManager.saveMemoryState(
                    memoryState.usedMemoryMB,
                    memoryState.isLowMemory,
                    memoryState.isCritical
                )

                // Обновляем состояние только при значительных изменениях
                val currentState = _memoryState.value
                // Compared against the last published state, not the previous sample, so slow
                // drift still publishes once it passes 10 MB in total. Clearing runs only on a
                // published change, so a steady critical level does not clear again every round.
                val shouldUpdate = memoryState.isCritical != currentState.isCritical ||
                        memoryState.isLowMemory != currentState.isLowMemory ||
                        abs(memoryState.usedMemoryMB - currentState.usedMemoryMB) > 10f // 10MB изменение

                if (shouldUpdate) {
                    _memoryState.value = memoryState

                    // При критическом уровне автоматически очищаем память
                    if (memoryState.isCritical) {
                        clearMemory(context)
                    }
                }

                // Обновляем историю при изменении более чем на 5 МБ
                val lastHistory = _history.value.lastOrNull()
                // Compared with the last recorded snapshot, so the first sample is always
                // recorded.
                if (lastHistory == null ||
                    abs(memoryState.usedMemoryMB - lastHistory.usedMB) > 5f) {
                    val snapshot = MemorySnapshot(
                        usedMB = memoryState.usedMemoryMB,
                        totalMB = memoryState.totalMemoryMB,
                        usagePercent = memoryState.usagePercent,
                        timestamp = System.currentTimeMillis()
                    )

                    // Ограничиваем размер истории (последние 30 минут)
                    val newHistory = _history.value.toMutableList()
                    newHistory.add(snapshot)
                    // Capped at 60 entries. Samples within 5 MB are skipped, so at 30 s per round
                    // the list covers at least 30 minutes, often more.
                    if (newHistory.size > MAX_HISTORY_SIZE) {
                        newHistory.removeAt(0)
                    }
                    _history.value = newHistory
                }

                // The wait starts after the work, so rounds are 30 s plus the collection and
                // clearing time apart.
                delay(UPDATE_INTERVAL_MS)
            }
        }
    }

    /**
     * Останавливает мониторинг памяти
     */
    fun stopMonitoring() {
        // The flag is cleared first so the loop condition also ends it. Cancelling then interrupts
        // the pending delay at once.
        _isMonitoring.value = false
        monitorJob?.cancel()
        monitorJob = null
    }

    /**
     * Собирает реальные данные о памяти
     */
    private fun collectMemoryStats(context: Context): MemoryState {
        // Основные метрики Runtime
        val runtime = Runtime.getRuntime()
        val totalMemory = runtime.totalMemory()
        val freeMemory = runtime.freeMemory()
        // Only the Java heap that is claimed now. Native memory is counted separately below.
        val usedMemory = totalMemory - freeMemory
        val maxMemory = runtime.maxMemory()

        // ActivityManager для системной информации
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE)
                as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)

        // Native heap (C/C++ память)
        val nativeHeapSize = Debug.getNativeHeapSize()
        val nativeHeapAllocated = Debug.getNativeHeapAllocatedSize()
        val nativeHeapFree = Debug.getNativeHeapFreeSize()

        // Dalvik heap (Java память) через статистику рантайма
        val dalvikHeapSize = Debug.getRuntimeStat("art.gc.heap_size")?.toLongOrNull() ?: 0L
        // A missing or non-numeric stat gives 0 instead of failing the whole sample.
        val dalvikHeapAllocated = Debug.getRuntimeStat("art.gc.heap_allocated")?.toLongOrNull() ?: 0L
        val dalvikHeapFree = Debug.getRuntimeStat("art.gc.heap_free")?.toLongOrNull() ?: 0L

        // Количество потоков
        val threadCount = Thread.activeCount()

        // Конвертация в МБ
        val MB = 1024f * 1024f
        // 314572800 bytes / 1048576 = 300 MB.
        val usedMemoryMB = usedMemory / MB
        val freeMemoryMB = freeMemory / MB
        val totalMemoryMB = totalMemory / MB
        val maxMemoryMB = maxMemory / MB
        // Relative to the heap limit, not the current heap size. For example, 128 MB used of a 512
        // MB limit gives 25%.
        val usagePercent = (usedMemoryMB / maxMemoryMB) * 100f

        // Both flags compare used Java heap in MB. At 300 MB only isLowMemory is set, and from 400
        // MB both are set, so isCritical implies isLowMemory.
        return MemoryState(
            usedMemory = usedMemory,
            freeMemory = freeMemory,
            totalMemory = totalMemory,
            maxMemory = maxMemory,

            usedMemoryMB = usedMemoryMB,
            freeMemoryMB = freeMemoryMB,
            totalMemoryMB = totalMemoryMB,
            maxMemoryMB = maxMemoryMB,
            usagePercent = usagePercent,

            nativeHeapSize = nativeHeapSize,
            nativeHeapAllocated = nativeHeapAllocated,
            nativeHeapFree = nativeHeapFree,

            dalvikHeapSize = dalvikHeapSize,
            dalvikHeapAllocated = dalvikHeapAllocated,
            dalvikHeapFree = dalvikHeapFree,
            threadCount = threadCount,

            isLowMemory = usedMemoryMB >= WARNING_THRESHOLD_MB,
            isCritical = usedMemoryMB >= CRITICAL_THRESHOLD_MB,

            timestamp = System.currentTimeMillis()
        )
    }

    private fun logDetailedMemory(state: MemoryState) {
    }

    /**
     * Очищает кэши Coil и Firebase Storage, а также состояния аудио
     */
    private suspend fun clearMemory(context: Context) {
        // Any failure is swallowed so that one critical round cannot stop the monitoring loop.
        try {
            // Очищаем кэш изображений в IO-потоке: очистка диска блокирует
            withContext(Dispatchers.IO) {
                try {
                    // Either cache may be null, and then nothing is cleared.
                    RadioApplication.imageLoader.memoryCache?.clear()
                    RadioApplication.imageLoader.diskCache?.clear()
                } catch (e: Exception) {
                    // Ошибки очистки кэша изображений игнорируются
                }
            }

            // Очищаем состояния аудио
            AudioWaveformState.reset()

            // Выполняем очистку файлового кэша в фоновом потоке
            withContext(Dispatchers.IO) {
                try {
                    val storageManager = FirebaseStorageManager(context)
                    storageManager.clearAllCache()
                } catch (e: Exception) {
                    // Ошибки очистки файлового кэша игнорируются
                }
            }

            // Принудительно вызываем GC в фоне
            withContext(Dispatchers.Default) {
                // Both calls only ask the runtime to collect and may return without freeing
                // anything.
                System.gc()
                Runtime.getRuntime().gc()
            }
        } catch (e: Exception) {
            // Ошибки очистки игнорируются
        }
    }


    /**
     * Возвращает текущее состояние в удобном формате
     */
    fun getMemoryStatus(): String {
        val state = _memoryState.value
        // Up to two decimals, e.g. "123.46MB / 512MB (24.11%)". The separator follows the default
        // locale.
        return "${df.format(state.usedMemoryMB)}MB / ${df.format(state.maxMemoryMB)}MB (${df.format(state.usagePercent)}%)"
    }

    /**
     * Проверяет, нужно ли очистить память
     */
    fun shouldClearMemory(): Boolean {
        // Reflects the last published state, which can lag the real value by one interval.
        return _memoryState.value.isCritical
    }
}
