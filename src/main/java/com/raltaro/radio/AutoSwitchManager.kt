/*
 * Rotates playback through the user's favorite stations on a timer and switches early when the
 * current track matches the blacklist. It also publishes the seconds left until the next switch as
 * a StateFlow. The player and blacklist collaborators are attached later through setters, and most
 * entry points do nothing until setPlayerActive(true) has been called. startAutoSwitching runs a
 * main-thread loop that compares the time since lastSwitchTime with the interval read from
 * StorageManager, while a second loop refreshes the countdown every second. Track and station
 * callbacks update currentTrackName and lastSwitchTime and persist them, so a new instance can
 * resume the countdown.
 */
package com.raltaro.radio

import android.content.Context
import android.util.Log
import android.widget.Toast
import com.raltaro.radio.data.RadioStation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AutoSwitchManager(
    private val context: Context,
    private val favoritesManager: FavoritesManager
) {
    /**
     * Created on first use, which is the restoreState call in init.
     */
    private val storageManager by lazy { StorageManager(context) }
    private var radioPlayerManager: RadioPlayerManager? = null
    private var blacklistManager: BlacklistManager? = null
    /**
     * Anchor for every countdown calculation; init overwrites it with the persisted value.
     */
    private var lastSwitchTime = System.currentTimeMillis()
    /**
     * Set by onTrackChanged; checkAndSwitchStation switches when this is set, then clears it.
     */
    private var isTrackChanged = false
    private var currentTrackName = ""
    private var isRestoring = false
    private var onStationSwitchListener: ((RadioStation) -> Unit)? = null
    private var autoSwitchJob: Job? = null
    /**
     * Main dispatcher keeps job bodies and public callers on one thread for these unsynchronized
     * fields; SupervisorJob stops one failed child from cancelling the others. Only cleanup
     * cancels the scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private var timerUpdateJob: Job? = null
    private var blacklistSwitchJob: Job? = null
    private var isPlayerActive = false
    private var isStarting = false
    private var isFirstStart = true
    /**
     * Null means no countdown should be shown; otherwise whole seconds remaining.
     */
    private val _timeUntilNextSwitch = MutableStateFlow<Long?>(null)
    val timeUntilNextSwitch: StateFlow<Long?> = _timeUntilNextSwitch.asStateFlow()
    private var lastBlacklistSwitchTime = 0L
    private var lastManualSwitchTime = 0L
    private var lastTrackChangeTime = 0L
    /**
     * Wait before a blacklist-triggered switch, and also the throttle window between automatic
     * blacklist checks.
     */
    private val BLACKLIST_DELAY_MS = 3000L
    /**
     * Minimum gap after a station change before a manual-mode blacklist check runs.
     */
    private val MANUAL_SWITCH_DELAY_MS = 500L
    private var useRussianStrings = false
    private val autoSwitchSingleFavoriteStr = context.getString(R.string.auto_switch_single_favorite)
    private val autoSwitchAllBlockedStr = context.getString(R.string.auto_switch_all_blocked)
    private val autoSwitchResumedStr = context.getString(R.string.auto_switch_resumed)
    private val autoSwitchBlacklistToastStr = context.getString(R.string.auto_switch_blacklist_toast)

    private val stationSwitchAttempts = mutableMapOf<String, Int>()
    private val MAX_SWITCH_ATTEMPTS = 3
    /**
     * Duration of the freeze applied when every favorite appears blacklisted.
     */
    private val RESET_ATTEMPTS_DELAY = 60_000L
    /**
     * While true, timed switches and blacklist switches are both suppressed.
     */
    private var isAutoSwitchFrozen = false

    /**
     * At this point isPlayerActive is false and no job exists, so updateTimeUntilNextSwitch leaves
     * the countdown null.
     */
    init {
        restoreState()

        if (storageManager.isAutoSwitch()) {
            storageManager.getAutoSwitchInterval()

            updateTimeUntilNextSwitch()

            storageManager.getAutoSwitchActive()
        }
    }

    fun setUseRussianStrings(enabled: Boolean) {
        useRussianStrings = enabled
    }

    /**
     * Recomputes the countdown on demand, or hides it when auto-switch is off or the player is
     * idle.
     */
    fun forceUpdateTimer() {
        if (storageManager.isAutoSwitch() && isPlayerActive) {
            updateTimeUntilNextSwitch()
        } else {
            _timeUntilNextSwitch.value = null
        }
    }

    fun setRadioPlayerManager(manager: RadioPlayerManager) {
        this.radioPlayerManager = manager
    }

    /**
     * Registering the listener routes every match the blacklist manager reports into
     * handleBlacklistMatch.
     */
    fun setBlacklistManager(manager: BlacklistManager) {
        this.blacklistManager = manager
        blacklistManager?.setOnBlacklistMatchListener { trackName ->
            handleBlacklistMatch(trackName)
        }
    }

    fun isBlacklistManagerSet(): Boolean {
        return blacklistManager != null
    }

    /**
     * Ignores stale names and the frozen state. Cancelling the previous job keeps at most one
     * pending blacklist switch. After the delay the name is compared again, so a track that ended
     * in the meantime causes no switch.
     */
    fun handleBlacklistMatch(trackName: String) {
        if (trackName != currentTrackName || isAutoSwitchFrozen) return

        if (!isPlayerActive) {
            if (radioPlayerManager != null && radioPlayerManager!!.state.value.currentStation != null) {
                radioPlayerManager!!.setPlayerActive(true)
            }
        }

        blacklistSwitchJob?.cancel()
        blacklistSwitchJob = scope.launch {
            delay(BLACKLIST_DELAY_MS)
            if (trackName != currentTrackName) return@launch
            switchToNextStationDueToBlacklist()
        }
    }

    /**
     * The player's status line is preferred. The toast is used only when that call throws, so
     * nothing is shown if no player manager is set.
     */
    private fun showLongStatusMessage(message: String, durationMs: Long = 7000) {
        try {
            val manager = radioPlayerManager
            if (manager != null) {
                manager.showStatusMessage(message, durationMs)
                return
            }
        } catch (e: Exception) {
            // Fall back to a toast when the player cannot show the status message
            try {
                val toast = Toast.makeText(context, message, Toast.LENGTH_LONG)
                toast.show()
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Picks the favorite after the current one, wrapping around; a missing or unlisted current
     * station starts from index 0. Example: with 4 favorites and the current one at index 3,
     * nextIndex is (3+1)%4 = 0.
     */
    private suspend fun switchToNextStationDueToBlacklist() {
        if (isAutoSwitchFrozen) return

        try {
            val favorites = favoritesManager.getFavorites()

            if (favorites.isEmpty()) return

            val currentStation = radioPlayerManager?.state?.value?.currentStation

            if (currentStation == null) {
                switchToNextStation(favorites, 0)
                return
            }

            val currentIndex = favorites.indexOfFirst { it.stationuuid == currentStation.stationuuid }

            if (currentIndex == -1) {
                switchToNextStation(favorites, 0)
                return
            }

            val nextIndex = (currentIndex + 1) % favorites.size

            // With one favorite there is nowhere to go, so only a 3-second message is shown.
            val isSingleFavorite = favorites.size == 1
            if (isSingleFavorite) {
                val message = if (useRussianStrings) {
                    "⚠️ В избранном только одна станция, переключение невозможно"
                } else {
                    autoSwitchSingleFavoriteStr
                }
                showLongStatusMessage(message, 3000)
                return
            }

            val nextStation = favorites[nextIndex]
            // When the next entry has the same uuid (a duplicate favorite), one further entry is
            // tried; if that also matches, nothing happens.
            if (nextStation.stationuuid != currentStation.stationuuid) {
                switchToNextStation(favorites, nextIndex)
            } else {
                val secondNextIndex = (nextIndex + 1) % favorites.size
                val secondNextStation = favorites[secondNextIndex]
                if (secondNextStation.stationuuid != currentStation.stationuuid) {
                    switchToNextStation(favorites, secondNextIndex)
                }
            }

        } catch (e: Exception) {
            Log.w("AutoSwitchManager", "Blacklist station switch failed", e)
        }
    }

    /**
     * Returns true only when every station has history and each of its up to three latest tracks
     * matches some blacklist entry. Matching is case-insensitive equality or containment in either
     * direction, e.g. the entry "ad" matches "Radio News". A station with empty history makes the
     * result false.
     */
    private suspend fun checkAllStationsHaveBlacklistedTracks(stations: List<RadioStation>): Boolean {
        val playlistManager = radioPlayerManager?.playlistManager
        if (stations.isEmpty() || blacklistManager == null || playlistManager == null) {
            return false
        }

        val blacklist = blacklistManager?.getBlacklist() ?: emptyList()

        if (blacklist.isEmpty()) {
            return false
        }

        var stationsWithBlacklisted = 0

        for (station in stations) {
            val history = playlistManager.getStationHistory(station.stationuuid)
                .take(3)
                .map { it.trackName }

            // A station counts only if every recent track matches the blacklist
            val hasBlacklistedTrack = history.isNotEmpty() && history.all { track ->
                blacklist.any { blacklistItem ->
                    track.equals(blacklistItem, ignoreCase = true) ||
                            track.contains(blacklistItem, ignoreCase = true) ||
                            blacklistItem.contains(track, ignoreCase = true)
                }
            }

            if (hasBlacklistedTrack) {
                stationsWithBlacklisted++
            }
        }

        val allBlacklisted = stationsWithBlacklisted == stations.size

        return allBlacklisted
    }

    private fun showBlacklistToast(trackName: String) {
        try {
            val message = if (useRussianStrings) {
                "⛔ Чёрный список: $trackName"
            } else {
                // The resource string is expected to hold a format placeholder for the track name.
                String.format(autoSwitchBlacklistToastStr, trackName)
            }

            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
        }
    }

    fun updateCurrentTrackName(trackName: String) {
        currentTrackName = trackName
    }

    /**
     * A cached name that differs from the player's track is resynced and the check stops, so the
     * new name is evaluated on a later call. Automatic checks within 3 s of the last blacklist
     * switch are skipped, and manual ones within 500 ms of a station change are skipped.
     */
    fun checkCurrentTrackBlacklisted(isManualSwitch: Boolean = false) {
        if (!isPlayerActive || currentTrackName.isBlank()) return

        val playerTrack = radioPlayerManager?.state?.value?.currentTrack
        if (playerTrack != currentTrackName) {
            currentTrackName = playerTrack ?: ""
            return
        }

        if (blacklistManager == null) return

        val currentTime = System.currentTimeMillis()

        if (!isManualSwitch && currentTime - lastBlacklistSwitchTime < BLACKLIST_DELAY_MS) {
            return
        }

        if (isManualSwitch && currentTime - lastManualSwitchTime < MANUAL_SWITCH_DELAY_MS) {
            return
        }

        if (blacklistManager?.isTrackBlacklisted(currentTrackName) != true) return

        // Stamped before the job is launched, so repeated automatic calls are throttled even while
        // the switch is still pending.
        lastBlacklistSwitchTime = currentTime

        val matchedTrack = currentTrackName
        blacklistSwitchJob?.cancel()
        // Same delayed, re-verified switch as handleBlacklistMatch, sharing its job so the two
        // paths replace each other.
        blacklistSwitchJob = scope.launch {
            delay(BLACKLIST_DELAY_MS)
            if (matchedTrack != currentTrackName) return@launch
            switchToNextStationDueToBlacklist()
        }
    }

    fun setOnStationSwitchListener(listener: (RadioStation) -> Unit) {
        onStationSwitchListener = listener
    }

    /**
     * The first time restoring ends, the countdown restarts at the full interval; this happens
     * once per instance.
     */
    fun setRestoringMode(restoring: Boolean) {
        isRestoring = restoring

        if (!restoring && isFirstStart) {
            resetTimerToFullInterval()
            isFirstStart = false
        }
    }

    fun setPlayerActive(active: Boolean) {
        isPlayerActive = active

        if (!active) {
            _timeUntilNextSwitch.value = null
            return
        }

        // The countdown is shown only while a loop is running, not merely when the setting is on.
        if (storageManager.isAutoSwitch() && autoSwitchJob != null) {
            updateTimeUntilNextSwitch()
        } else {
            _timeUntilNextSwitch.value = null
        }

        if (currentTrackName.isNotBlank()) {
            // Passed as manual so the 3-second blacklist throttle does not hide a match on the
            // track already playing.
            checkCurrentTrackBlacklisted(true)
        }
    }

    /**
     * Marks that a track changed so the next due tick switches, persists that, and lets the
     * blacklist manager check the name. A match reaches handleBlacklistMatch through the listener.
     */
    fun onTrackChanged() {
        if (!isPlayerActive) return

        isTrackChanged = true
        lastTrackChangeTime = System.currentTimeMillis()
        updateTimeUntilNextSwitch()
        saveState()

        // Проверяем трек на чёрный список при смене
        if (blacklistManager != null && currentTrackName.isNotBlank()) {
            blacklistManager!!.checkTrackAndNotify(currentTrackName)
        }
    }

    fun onStationChanged(station: RadioStation) {
        // The new station's track is unknown until the player reports it.
        currentTrackName = ""
        lastManualSwitchTime = System.currentTimeMillis()

        if (!isPlayerActive) {
            _timeUntilNextSwitch.value = null
            saveState()
            return
        }

        // A normal change restarts the countdown from now. During restore the persisted
        // lastSwitchTime is kept and the restoring flag is consumed once.
        if (!isRestoring) {
            isTrackChanged = false
            lastSwitchTime = System.currentTimeMillis()

            if (autoSwitchJob != null) {
                val intervalSeconds = getCurrentIntervalMinutes() * 60L
                _timeUntilNextSwitch.value = intervalSeconds
            } else {
                _timeUntilNextSwitch.value = null
            }
        } else {
            isRestoring = false
        }

        updateTimeUntilNextSwitch()
        saveState()

        // The 500 ms wait gives the player time to report a track and just clears the manual
        // debounce started at the top of this method.
        scope.launch {
            delay(500)
            checkCurrentTrackBlacklisted(true)
        }
    }

    /**
     * Restarts the interval from now and persists it; an idle player only hides the countdown.
     */
    private fun resetTimerToFullInterval() {
        if (!isPlayerActive) {
            _timeUntilNextSwitch.value = null
            return
        }

        val intervalSeconds = getCurrentIntervalMinutes() * 60L
        lastSwitchTime = System.currentTimeMillis()
        _timeUntilNextSwitch.value = intervalSeconds
        saveState()
    }

    private fun saveState() {
        storageManager.saveAutoSwitchState(
            lastSwitchTime = lastSwitchTime,
            isTrackChanged = isTrackChanged,
            currentTrackName = currentTrackName,
            isActive = autoSwitchJob != null || storageManager.getAutoSwitchActive()
        )
    }

    private fun restoreState() {
        lastSwitchTime = storageManager.getLastSwitchTime()
        isTrackChanged = storageManager.getIsTrackChanged()
        currentTrackName = storageManager.getCurrentTrackName()
        storageManager.getAutoSwitchActive()
    }

    /**
     * The guard ignores calls while a loop exists. The persisted lastSwitchTime is reused so the
     * countdown continues across restarts.
     */
    fun startAutoSwitching(intervalMinutes: Int) {
        if (isStarting || autoSwitchJob != null) return

        isStarting = true
        stopAutoSwitching()

        val intervalMillis = intervalMinutes * 60 * 1000L

        val savedLastSwitchTime = storageManager.getLastSwitchTime()
        if (savedLastSwitchTime > 0) {
            lastSwitchTime = savedLastSwitchTime
        }

        startTimerUpdates(intervalMinutes)

        autoSwitchJob = scope.launch {
            val timeSinceLastSwitch = System.currentTimeMillis() - lastSwitchTime
            // Example: with a 10-minute interval and a switch 7 minutes ago, the first wait is 3
            // minutes.
            val initialDelay = maxOf(0L, intervalMillis - timeSinceLastSwitch)

            if (initialDelay > 0) {
                delay(initialDelay)
            }

            // The interval is re-read from storage on each pass, so a changed setting takes effect
            // within about a second. The loop sleeps at most 1 s between checks.
            while (true) {
                val currentIntervalMillis = getCurrentIntervalMinutes() * 60 * 1000L
                val remaining = currentIntervalMillis - (System.currentTimeMillis() - lastSwitchTime)
                if (remaining > 0) {
                    delay(minOf(remaining, 1000L))
                    continue
                }
                checkAndSwitchStation()
                // When the tick did not switch (idle, frozen, no track change), lastSwitchTime is
                // still old. Resetting it here starts a fresh interval instead of re-checking on
                // every pass.
                if (System.currentTimeMillis() - lastSwitchTime >= currentIntervalMillis) {
                    lastSwitchTime = System.currentTimeMillis()
                    saveState()
                }
            }
        }

        if (isPlayerActive) {
            updateTimeUntilNextSwitch()
        } else {
            _timeUntilNextSwitch.value = null
        }

        saveState()
        isStarting = false
    }

    private fun startTimerUpdates(intervalMinutes: Int) {
        timerUpdateJob?.cancel()
        // Ticks once per second; updateTimeUntilNextSwitch keeps the value null until
        // autoSwitchJob is assigned.
        timerUpdateJob = scope.launch {
            while (true) {
                updateTimeUntilNextSwitch()
                delay(1000)
            }
        }
    }

    private fun updateTimeUntilNextSwitch() {
        if (!storageManager.isAutoSwitch() || autoSwitchJob == null || !isPlayerActive) {
            _timeUntilNextSwitch.value = null
            return
        }

        val timeSeconds = getTimeUntilSwitch()
        _timeUntilNextSwitch.value = timeSeconds
    }

    /**
     * Example: a 5-minute interval is 300000 ms; 65 s after the last switch this returns 235. An
     * overdue switch is clamped to 0.
     */
    private fun getTimeUntilSwitch(): Long {
        val intervalMillis = getCurrentIntervalMinutes() * 60 * 1000L
        val timeSinceLastSwitch = System.currentTimeMillis() - lastSwitchTime
        val remainingMillis = maxOf(0L, intervalMillis - timeSinceLastSwitch)
        return remainingMillis / 1000
    }

    /**
     * Writes isActive as false explicitly, because saveState would keep a stored true.
     */
    fun stopAutoSwitching() {
        autoSwitchJob?.cancel()
        autoSwitchJob = null

        timerUpdateJob?.cancel()
        timerUpdateJob = null

        _timeUntilNextSwitch.value = null
        isStarting = false

        storageManager.saveAutoSwitchState(
            lastSwitchTime = lastSwitchTime,
            isTrackChanged = isTrackChanged,
            currentTrackName = currentTrackName,
            isActive = false
        )
    }

    /**
     * Only one tick's work; any exception is swallowed, so a failure just skips this tick.
     */
    private suspend fun checkAndSwitchStation() {
        try {
            if (!isPlayerActive) return
            if (isAutoSwitchFrozen) return

            val favorites = favoritesManager.getFavorites()
            if (favorites.isEmpty()) return

            val currentStation = radioPlayerManager?.state?.value?.currentStation

            if (currentStation == null) {
                switchToNextStation(favorites, 0)
                return
            }

            // Freezes both switch paths for RESET_ATTEMPTS_DELAY, then clears the attempt map and
            // announces the resume.
            if (checkAllStationsHaveBlacklistedTracks(favorites)) {
                isAutoSwitchFrozen = true

                val message = if (useRussianStrings) {
                    "⚠️ Все станции содержат треки из чёрного списка. Автопереключение приостановлено на 60 секунд."
                } else {
                    autoSwitchAllBlockedStr
                }
                showLongStatusMessage(message, 7000)

                scope.launch {
                    delay(RESET_ATTEMPTS_DELAY)
                    isAutoSwitchFrozen = false
                    stationSwitchAttempts.clear()

                    val resumedMessage = if (useRussianStrings) {
                        "✅ Автопереключение возобновлено"
                    } else {
                        autoSwitchResumedStr
                    }
                    showLongStatusMessage(resumedMessage, 3000)
                }
                return
            }

            val timeSinceLastTrackChange = System.currentTimeMillis() - lastTrackChangeTime
            val currentIntervalMinutes = getCurrentIntervalMinutes()
            val intervalMillis = currentIntervalMinutes * 60 * 1000L

            // lastTrackChangeTime starts at 0, so before any track change the elapsed time is huge
            // and a switch happens.
            if (isTrackChanged || timeSinceLastTrackChange >= intervalMillis) {
                val currentIndex = favorites.indexOfFirst { it.stationuuid == currentStation.stationuuid }

                // Wraps to index 0 after the last favorite, and also when the current station is
                // not a favorite.
                val nextIndex = if (currentIndex >= 0 && currentIndex < favorites.size - 1) {
                    currentIndex + 1
                } else {
                    0
                }

                switchToNextStation(favorites, nextIndex)
            }

            isTrackChanged = false
        } catch (e: Exception) {
        }
    }

    /**
     * An out-of-range index restarts at 0. A target equal to the current station advances one
     * step, and recursion stops once the step wraps back to the same index, as with a single
     * station.
     */
    private suspend fun switchToNextStation(stations: List<RadioStation>, nextIndex: Int) {
        if (stations.isEmpty() || !isPlayerActive) return

        val nextStation = if (nextIndex < 0 || nextIndex >= stations.size) {
            switchToNextStation(stations, 0)
            return
        } else {
            stations[nextIndex]
        }

        val currentStation = radioPlayerManager?.state?.value?.currentStation
        if (currentStation?.stationuuid == nextStation.stationuuid) {
            val newIndex = (nextIndex + 1) % stations.size
            if (newIndex != nextIndex) {
                switchToNextStation(stations, newIndex)
            }
            return
        }

        currentTrackName = ""
        isTrackChanged = false
        // Reset before playback starts, so the countdown restarts from this switch.
        lastSwitchTime = System.currentTimeMillis()

        radioPlayerManager?.playStation(nextStation)

        withContext(Dispatchers.Main) {
            onStationSwitchListener?.invoke(nextStation)
        }

        saveState()

        delay(500)
        // An automatic check, so it stays silent if a blacklist switch happened within the last 3
        // seconds.
        checkCurrentTrackBlacklisted(false)
    }

    private fun getCurrentIntervalMinutes(): Int {
        return storageManager.getAutoSwitchInterval()
    }

    /**
     * A start in progress also counts as running.
     */
    fun isAutoSwitchRunning(): Boolean {
        return autoSwitchJob != null || isStarting
    }

    fun cleanup() {
        stopAutoSwitching()
        // After this the scope accepts no new coroutines, so this instance cannot be restarted.
        scope.cancel()
    }
}
