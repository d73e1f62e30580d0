/*
 * Runs the radio app's single activity: onCreate builds the storage, favorites, auto-switch, time
 * announcer, blacklist and playlist managers and ties them into one RadioPlayerManager, which is
 * also published through RadioPlayerManagerHolder. It then starts network and memory watching and
 * hands the UI to AppNavigation, which reads the player's state flow and a set of boolean flags to
 * pick one screen. Settings live in two places: the settingsState field holds the last saved
 * snapshot, and the composition edits a copy. saveSettingsState writes them to StorageManager
 * after each change and again on pause and stop. The lateinit managers are set in
 * initializeManagers, so everything after that call in onCreate, and every lifecycle callback,
 * depends on onCreate having got that far.
 */
package com.raltaro.radio

import android.Manifest
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.raltaro.radio.data.RadioStation
import com.raltaro.radio.ui.theme.OnlineRadioRadioperviicomTheme
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

    /**
     * Field obtained from ViewModelProvider with the activity as owner; viewModel() inside
     * AppNavigation resolves against the same owner, so both refer to one MainViewModel instance.
     */
    private lateinit var viewModel: MainViewModel
    /**
     * Assigned in initializeManagers; onPause, onStop and onDestroy dereference it without an
     * isInitialized check.
     */
    internal lateinit var radioPlayerManager: RadioPlayerManager
    private lateinit var favoritesManager: FavoritesManager
    internal lateinit var storageManager: StorageManager
    private lateinit var autoSwitchManager: AutoSwitchManager
    private lateinit var timeAnnouncer: TimeAnnouncer
    /**
     * Last saved settings snapshot; the composition compares its edited copy against this value to
     * decide whether storage needs a write, and onPause and onStop save it again.
     */
    private lateinit var settingsState: SettingsState
    private lateinit var navigationPlaylistManager: NavigationPlaylistManager
    private lateinit var memoryCleaner: MemoryCleaner
    /**
     * Kept so that onDestroy can unregister the same callback object; it stays null below API 24,
     * where no callback is registered.
     */
    private var networkCallback: android.net.ConnectivityManager.NetworkCallback? = null

    /**
     * Compose state: changeLanguage increments it, and because setContent passes it to
     * AppNavigation, each increment recomposes the tree so that getString calls pick up the new
     * locale.
     */
    private var languageChangeTrigger by mutableStateOf(0)

    /**
     * Registered as a property initializer, which meets the rule that result launchers are created
     * before the activity reaches STARTED; the grant result is not used.
     */
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted -> }

    /**
     * setTheme is called before super.onCreate so that the theme is in place before the window and
     * its decor are created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Установка темы
        setTheme(R.style.Theme_OnlineRadioRadioperviicom)
        super.onCreate(savedInstanceState)

        val context = this@MainActivity
        // One HttpsManager per onCreate, passed to AppNavigation and from there to every screen;
        // it also keys the observeAutoSwitch effect.
        val httpsManager = HttpsManager(context)

        // Проверяем память ПЕРВЫМ ДЕЛОМ
        if (MemoryMonitor.memoryState.value.isLowMemory) {
            // Launched rather than awaited, so onCreate goes on while the cache clearing runs in
            // lifecycleScope.
            lifecycleScope.launch {
                clearMemory()
            }
        }

        // Применяем язык
        val currentLanguage = LanguageManager.getCurrentLanguage(context)
        // Applied before any manager or content is created, so the first composition already
        // resolves strings in the saved language.
        LanguageManager.applyLanguage(context, currentLanguage)

        // Must come before checkNetworkStatus and registerNetworkCallback, which call
        // viewModel.updateNetworkStatus on the lateinit viewModel set here.
        initializeManagers()
        requestNotificationPermission()
        checkNetworkStatus()
        registerNetworkCallback()

        // Built after initializeManagers because every value is read from storageManager.
        settingsState = SettingsState(
            themeMode = storageManager.getThemeMode(),
            autoStartStation = storageManager.isAutoStart(),
            autoSwitchStations = storageManager.isAutoSwitch(),
            autoSwitchInterval = storageManager.getAutoSwitchInterval(),
            announceTime = storageManager.isAnnounceTime(),
            blacklistTracks = storageManager.getBlacklist()
        )

        // Depends on radioPlayerManager, so it must run after initializeManagers.
        initializeAndroidAuto()

        setContent {
            OnlineRadioRadioperviicomTheme(
                themeMode = remember { ThemeModeFlow(dataStore.data, storageManager) }.collectAsState(storageManager.getThemeMode()).value
            ) {
                Surface(
                    modifier = Modifier.Companion.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    // Reading languageChangeTrigger here subscribes this content lambda, so an
                    // increment recomposes AppNavigation with the new value.
                    AppNavigation(languageChangeTrigger, httpsManager)
                }
            }
        }

        startMemoryMonitoring()
        // memoryCleaner is lateinit and onDestroy calls stop on it, so onDestroy relies on
        // onCreate having reached this line.
        memoryCleaner = MemoryCleaner(context)
        memoryCleaner.start()

        lifecycleScope.launch {
            // Restoring starts 500 ms after onCreate. Player state comes first, then
            // auto-switching starts or stops, then the saved screen choice can open the player
            // over the restored station.
            delay(500)
            restorePlayerState()
            // This is the second call; initializeManagers already ran restoreAutoSwitchState once,
            // before the player state was restored.
            restoreAutoSwitchState()
            restoreNavigationState()
        }
    }

    private fun initializeAndroidAuto() {
        // The holder is initialized with the activity first and then receives the player instance,
        // which initializeManagers has already set once.
        RadioPlayerManagerHolder.initialize(this)
        RadioPlayerManagerHolder.setInstance(radioPlayerManager)
    }

    /**
     * Clears the Firebase cache on the IO dispatcher only when MemoryMonitor reports low memory;
     * both the cache call and the state check swallow exceptions, so the caller never sees a
     * failure.
     */
    private suspend fun checkMemoryOnStart() {
        try {
            val memoryState = MemoryMonitor.memoryState.value
            if (memoryState.isLowMemory) {
                withContext(Dispatchers.IO) {
                    try {
                        val storageManager = FirebaseStorageManager(this@MainActivity)
                        storageManager.clearAllCache()
                    } catch (e: Exception) {
                        // Ошибка очистки кэша
                    }
                }
            }
        } catch (e: Exception) {
            // Ошибка проверки памяти
        }
    }

    /**
     * The collector runs in lifecycleScope, so it stops when the activity is destroyed; monitoring
     * itself is stopped separately in onDestroy.
     */
    private fun startMemoryMonitoring() {
        MemoryMonitor.startMonitoring(this)
        lifecycleScope.launch {
            MemoryMonitor.memoryState.collect(MemoryStateCollector(this@MainActivity))
        }
    }

    /**
     * Only the critical state shows a toast; any other state passes through the when with no
     * effect.
     */
    internal fun showMemoryWarning(memoryState: MemoryMonitor.MemoryState) {
        try {
            when {
                memoryState.isCritical -> {
                    Toast.makeText(
                        this,
                        "⚠️ Критическая нагрузка памяти! Приложение может работать нестабильно.",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        } catch (e: Exception) {
            // Ошибка показа предупреждения
        }
    }

    /**
     * Runs a garbage-collection request on Main, resets the waveform state, clears the Firebase
     * cache on IO, then asks for collection again on Default. A cache failure is swallowed inside,
     * and any other exception ends the sequence quietly. Called from onCreate, onTrimMemory and
     * onLowMemory.
     */
    private suspend fun clearMemory() {
        try {
            withContext(Dispatchers.Main) {
                System.gc()
            }
            AudioWaveformState.reset()
            withContext(Dispatchers.IO) {
                try {
                    val storageManager = FirebaseStorageManager(this@MainActivity)
                    storageManager.clearAllCache()
                } catch (e: Exception) {
                    // Ошибка очистки кэша
                }
            }
            withContext(Dispatchers.Default) {
                System.gc()
            }
        } catch (e: Exception) {
            // Ошибка очистки памяти
        }
    }

    /**
     * Construction order follows the constructor arguments: storage and favorites first, because
     * the auto-switch and navigation-playlist managers take them; one BlacklistManager is shared
     * by the auto-switcher and the player.
     */
    private fun initializeManagers() {
        val context = this@MainActivity
        storageManager = StorageManager(context)
        favoritesManager = FavoritesManager(context)
        timeAnnouncer = TimeAnnouncer(context)
        autoSwitchManager = AutoSwitchManager(context, favoritesManager)
        navigationPlaylistManager = NavigationPlaylistManager(favoritesManager, storageManager)

        // Must be set before the player exists, because the player's station callback below calls
        // viewModel.addToRecentFast.
        viewModel = ViewModelProvider(this@MainActivity)[MainViewModel::class.java]

        val blacklistManager = BlacklistManager(context)
        autoSwitchManager.setBlacklistManager(blacklistManager)

        val playlistManager = PlaylistManager(context)

        // The trailing lambda receives each station the player reports; its name is corrected by
        // StationNameFixer before it enters the recent list.
        radioPlayerManager = RadioPlayerManager(
            context = context,
            storageManager = storageManager,
            favoritesManager = favoritesManager,
            autoSwitchManager = autoSwitchManager,
            timeAnnouncer = timeAnnouncer,
            blacklistManager = blacklistManager,
            playlistManager = playlistManager,
            navigationPlaylistManager = navigationPlaylistManager
        ) { station ->
            val fixedStation = StationNameFixer.fixStationName(station)
            viewModel.addToRecentFast(fixedStation)
        }

        // The player takes autoSwitchManager in its constructor, so the link back to the player
        // can only be set after construction.
        autoSwitchManager.setRadioPlayerManager(radioPlayerManager)
        RadioPlayerManagerHolder.setInstance(radioPlayerManager)

        // Восстанавливаем навигационный плейлист
        radioPlayerManager.restoreNavigationPlaylist()

        // Runs after setRadioPlayerManager so that startAutoSwitching already has a player to
        // switch.
        restoreAutoSwitchState()
    }

    /**
     * With at least one favorite, the player's navigation playlist becomes the favorites under the
     * name "Избранное" before playback; with none, the existing navigation playlist stays as it
     * is.
     */
    private fun onStationSelected(station: RadioStation) {
        val favorites = favoritesManager.getFavorites()
        if (favorites.isNotEmpty()) {
            radioPlayerManager.setNavigationPlaylistFromApp(
                stations = favorites,
                playlistName = "Избранное"
            )
        }
        radioPlayerManager.playStation(station)
    }

    /**
     * Brings the switcher in line with the stored flag: true starts switching with the stored
     * interval, false stops it, so repeated calls give the same result.
     */
    private fun restoreAutoSwitchState() {
        val autoSwitchStations = storageManager.isAutoSwitch()
        val autoSwitchInterval = storageManager.getAutoSwitchInterval()
        if (autoSwitchStations) {
            autoSwitchManager.startAutoSwitching(autoSwitchInterval)
        } else {
            autoSwitchManager.stopAutoSwitching()
        }
    }

    /**
     * Восстанавливает состояние навигации (какой экран показывать)
     */
    private fun restoreNavigationState() {
        val shouldShowPlayer = storageManager.shouldShowPlayer()
        // Only turns the player screen on; a stored false leaves the current screen choice
        // unchanged.
        if (shouldShowPlayer) {
            radioPlayerManager.setShowPlayerScreen(true)
        }
    }

    private fun requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; on older versions
        // notifications need no request, so nothing is launched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    /**
     * Reads the saved station, playing flag, track and screen flag. A null station restores
     * nothing. Otherwise the station name is corrected, the full state is handed to the player,
     * and playback restarts only if it was playing when last saved.
     */
    private suspend fun restorePlayerState() {
        val currentStation = storageManager.getCurrentStation()
        val isPlaying = storageManager.isPlaying()
        val currentTrack = storageManager.getCurrentTrack()
        val showPlayer = storageManager.shouldShowPlayer()

        if (currentStation != null) {
            val fixedStation = StationNameFixer.fixStationName(currentStation)
            radioPlayerManager.restoreStateFromStorage(
                station = fixedStation,
                isPlaying = isPlaying,
                currentTrack = currentTrack,
                showPlayerScreen = showPlayer
            )
            if (isPlaying) {
                radioPlayerManager.playStation(fixedStation)
            }
        }
    }

    /**
     * Saves the code through a new StorageManager instance, applies it through LanguageManager,
     * then sets the locale and layout direction on this activity's resources.
     */
    fun changeLanguage(languageCode: String) {
        val context = this@MainActivity

        val storageManager = StorageManager(context)
        storageManager.saveSelectedLanguage(languageCode)

        LanguageManager.applyLanguage(context, languageCode)

        // "system" maps to the current default locale; any other code is read as a BCP 47 tag, for
        // example "en" gives English.
        val locale = if (languageCode == "system") {
            Locale.getDefault()
        } else {
            Locale.forLanguageTag(languageCode)
        }

        val configuration = resources.configuration
        configuration.setLocale(locale)
        configuration.setLayoutDirection(locale)
        resources.updateConfiguration(configuration, resources.displayMetrics)

        // The increment is what makes the visible UI change language; the configuration update
        // alone does not recompose Compose content.
        languageChangeTrigger++
    }

    /**
     * Shows only the privacy policy until it is accepted. After that it starts the effects and
     * picks one screen from the flags in a fixed order: blacklist, privacy policy, fixed stations,
     * user fixes, admin panel, genre dialog, settings, and finally the player or main screen. When
     * two flags are true, the one earlier in the order wins.
     */
    @Composable
    fun AppNavigation(languageChangeTrigger: Int, httpsManager: HttpsManager) {
        val context = LocalContext.current
        val configuration = LocalConfiguration.current
        val orientation = configuration.orientation
        val scope = rememberCoroutineScope()
        // Each emission of the player state recomposes this function.
        val radioState by radioPlayerManager.state.collectAsState()
        val viewModel: MainViewModel = viewModel()
        val deviceInfo = rememberDeviceInfo()

        val stationsByGenre by viewModel.stationsByGenre.collectAsState()
        // A plain counter: a State written during composition would recompose without end.
        val recompositionCount = remember { intArrayOf(0) }
        recompositionCount[0]++

        // initializeAdminState sets these two and the guest mode once the privacy policy is accepted.
        val adminState = remember { mutableStateOf(false) }
        val adminChecked = remember { mutableStateOf(false) }
        val isAdmin by adminState
        var showAuthScreen by remember { mutableStateOf(false) }
        var showExtendedAuth by remember { mutableStateOf(false) }
        // The stored guest mode is read once per composition and only seeds guestModeState.
        val savedGuestMode = remember { storageManager.getGuestMode() }
        val guestModeState = remember { mutableStateOf(savedGuestMode) }
        var isGuestMode by guestModeState
        var showDialog by remember { mutableStateOf(false) }

        // True only when both flags are true; for example, an admin outside guest mode gets false.
        // It is recomputed whenever either flag changes.
        val useRussianStrings = remember(isAdmin, isGuestMode) {
            isAdmin && isGuestMode
        }

        // A counter that is used only as the remember key below, so that acceptance can be read
        // from storage again.
        var privacyPolicyVersion by remember { mutableStateOf(0) }

        val isPrivacyPolicyAccepted = remember(privacyPolicyVersion) {
            storageManager.isPrivacyPolicyAccepted()
        }

        if (!isPrivacyPolicyAccepted) {
            // onBack does nothing, so the only way past this screen is onAccept, which saves
            // acceptance and bumps the counter; the next composition reads true and goes on.
            PrivacyPolicyScreen(
                onBack = { },
                useDefaultLabels = useRussianStrings,
                isDialog = true,
                onAccept = {
                    storageManager.savePrivacyPolicyAccepted(true)
                    privacyPolicyVersion++
                }
            )
            // Returning here means none of the effects below are started until the policy is
            // accepted.
            return
        }

        LaunchedEffect(Unit) {
            // Keyed on Unit, so it runs once each time this part of the tree first composes after
            // acceptance.
            initializeAdminState(context, adminState, adminChecked, guestModeState)
        }

        LaunchedEffect(isGuestMode) {
            // Also runs on its first launch, writing back the guest mode just read from storage.
            storageManager.saveGuestMode(isGuestMode)
        }

        var isFirstLaunch by remember { mutableStateOf(true) }

        LaunchedEffect(Unit) {
            // The flag guards against a second run if the effect restarts; "All" and "system" are
            // treated as the defaults and are not applied again.
            if (isFirstLaunch) {
                isFirstLaunch = false

                val savedGenre = storageManager.getSelectedGenre()
                if (savedGenre != "All") {
                    viewModel.setSelectedGenre(savedGenre)
                }

                val savedLanguage = storageManager.getSelectedLanguage()
                if (savedLanguage != "system") {
                    LanguageManager.applyLanguage(context, savedLanguage)
                }
            }
        }

        LaunchedEffect(Unit) {
            if (isGuestMode && showAuthScreen) {
                showAuthScreen = false
            }
        }

        DisposableEffect(Unit) {
            // The same lambda instance is passed to addListener and removeListener, which is why
            // it is held in a local val.
            val listener: (String, String) -> Unit = { uuid, newName ->
                viewModel.updateStationNameInAllLists(uuid, newName)
            }

            StationNameFixer.addListener(listener)

            onDispose {
                StationNameFixer.removeListener(listener)
            }
        }

        // Keyed only on httpsManager, so the coroutine keeps the useRussianStrings value it
        // started with.
        LaunchedEffect(httpsManager) {
            observeAutoSwitch(httpsManager, context, useRussianStrings)
        }

        var showSettings by remember { mutableStateOf(false) }
        var showAdminPanel by remember { mutableStateOf(false) }
        var showUserFixes by remember { mutableStateOf(false) }
        var showBlacklist by remember { mutableStateOf(false) }
        var showFixedStations by remember { mutableStateOf(false) }
        var showPrivacyPolicy by remember { mutableStateOf(false) }
        var privacyPolicyFromSettings by remember { mutableStateOf(false) }

        val openSettingsWithBlacklist = radioState.openSettingsWithBlacklist

        LaunchedEffect(openSettingsWithBlacklist) {
            // Opens the blacklist screen and then clears the player's flag. The change back to
            // false restarts this effect, which then does nothing.
            if (radioState.openSettingsWithBlacklist) {
                showBlacklist = true
                radioPlayerManager.clearOpenSettingsFlag()
            }
        }

        // Seeded from the snapshot at first composition; from then on this is the copy the
        // settings screen edits.
        var currentSettings by remember { mutableStateOf(settingsState) }
        // The blacklist screen and the player edit the blacklist through BlacklistManager; the
        // settings follow it, so saving them never writes back an older list.
        val blacklist by radioPlayerManager.blacklistManager.blacklist.collectAsState()
        LaunchedEffect(blacklist) { currentSettings = currentSettings.copy(blacklistTracks = blacklist) }

        var syncStatus by remember { mutableStateOf("") }
        val syncPercent = remember { mutableStateOf(0) }
        var syncProgress by syncPercent
        var isSyncing by remember { mutableStateOf(false) }

        // The settings' sync button sets isSyncing: the full sync runs here and clears it when done.
        LaunchedEffect(isSyncing) {
            if (isSyncing) {
                try {
                    FirebaseStorageManager(context).syncFullDatabaseToFirebase { progress ->
                        syncStatus = progress
                        // The progress callback gets a status string; setSyncPercent derives the
                        // percent from it into syncPercent.
                        setSyncPercent(progress, syncPercent)
                    }
                    syncProgress = 100
                } catch (e: Exception) {
                    syncStatus = if (useRussianStrings) "❌ Ошибка: ${e.message}" else
                        context.getString(R.string.main_error_with_message, e.message)
                }
                // Cleared after both success and failure; this restarts the effect with false,
                // which does nothing.
                isSyncing = false
            }
        }

        LaunchedEffect(currentSettings) {
            // SettingsState has copy, so it is a data class and != compares its fields. The
            // settings callbacks assign settingsState before this effect runs, which makes the two
            // equal and skips a second write.
            if (currentSettings != settingsState) {
                settingsState = currentSettings
                saveSettingsState(currentSettings)
            }
        }

        // Guest mode removes admin rights when a station-name fix is submitted, whatever isAdmin
        // holds.
        val finalIsAdmin = if (isGuestMode) false else isAdmin

        // Ключ пересоздаёт навигацию при смене политики, гостевого режима или админ-статуса
        key("navigation_${privacyPolicyVersion}_${isGuestMode}_$isAdmin") {
            when {
                showBlacklist -> {
                    BlacklistScreen(
                        radioPlayerManager = radioPlayerManager,
                        onBack = { showBlacklist = false },
                        extended = useRussianStrings
                    )
                }
                showPrivacyPolicy -> {
                    PrivacyPolicyScreen(
                        onBack = {
                            showPrivacyPolicy = false
                            privacyPolicyFromSettings = false
                        },
                        useDefaultLabels = useRussianStrings,
                        isDialog = privacyPolicyFromSettings,
                        isAccepted = storageManager.isPrivacyPolicyAccepted(),
                        onAccept = {
                            storageManager.savePrivacyPolicyAccepted(true)
                        }
                    )
                }
                showFixedStations -> {
                    FixedStationsScreen(
                        onBack = { showFixedStations = false }
                    )
                }
                showUserFixes -> {
                    UserFixesScreen(
                        onBack = { showUserFixes = false }
                    )
                }
                showAdminPanel -> {
                    AdminPanelScreen(
                        onBack = { showAdminPanel = false },
                        viewModel = viewModel
                    )
                }
                showDialog -> {
                    Dialog(
                        onDismissRequest = { showDialog = false },
                        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
                    ) {
                        // The arguments are positional. The first lambda applies the new order to
                        // both the active genres and the ordering, the second resets the order,
                        // and the third only closes the dialog.
                        GenreEditScreen(
                            stationsByGenre,
                            viewModel.getAllAvailableGenres(),
                            viewModel.getActiveGenres(),
                            viewModel.getGenreOrder(),
                            { newOrder ->
                                viewModel.setActiveGenres(newOrder)
                                viewModel.reorderGenres(newOrder)
                                showDialog = false
                            },
                            {
                                viewModel.resetGenreOrder()
                                showDialog = false
                            },
                            { showDialog = false },
                            useRussianStrings
                        )
                    }
                }
                showSettings -> {
                    SettingsScreen(
                        {
                            // Leaving settings commits the edited copy as the snapshot, writes it
                            // to storage and saves the player state.
                            showSettings = false
                            settingsState = currentSettings
                            saveSettingsState(currentSettings)
                            radioPlayerManager.saveState()
                        },
                        currentSettings,
                        { newSettings ->
                            currentSettings = newSettings
                            settingsState = newSettings
                            saveSettingsState(newSettings)
                            // Settings is built from the same six values in the same order, so the
                            // player gets what was just stored.
                            val settings = Settings(
                                newSettings.themeMode,
                                newSettings.autoStartStation,
                                newSettings.autoSwitchStations,
                                newSettings.autoSwitchInterval,
                                newSettings.announceTime,
                                newSettings.blacklistTracks
                            )
                            radioPlayerManager.updateSettings(settings)
                        },
                        isAdmin,
                        isGuestMode,
                        { guestMode ->
                            isGuestMode = guestMode
                            // Saved at once here; the LaunchedEffect keyed on isGuestMode saves
                            // the same value again after recomposition.
                            storageManager.saveGuestMode(guestMode)
                        },
                        { },
                        {
                            showPrivacyPolicy = true
                            privacyPolicyFromSettings = false
                        },
                        radioState.currentStation?.name ?: "",
                        radioState.currentStation?.originalName ?: radioState.currentStation?.name ?: "",
                        radioState.currentStation?.stationuuid ?: "",
                        { uuid, newName ->
                            val fixedMessage = if (useRussianStrings) {
                                "✅ Название станции исправлено на: $newName"
                            } else {
                                // All five messages are resolved in composition before the
                                // coroutine starts, so they use the language and useRussianStrings
                                // in effect when the fix is submitted.
                                context.getString(R.string.main_station_name_fixed_to, newName)
                            }
                            val errorMessage = if (useRussianStrings) {
                                "❌ Ошибка при исправлении названия"
                            } else {
                                context.getString(R.string.main_error_fixing_name)
                            }
                            val submittedMessage = if (useRussianStrings) {
                                "📨 Исправление отправлено на проверку администратору"
                            } else {
                                context.getString(R.string.main_fix_submitted_for_review)
                            }
                            val alreadyFixedMessage = if (useRussianStrings) {
                                "ℹ️ Название уже было исправлено ранее"
                            } else {
                                context.getString(R.string.main_name_already_fixed)
                            }
                            val pendingMessage = if (useRussianStrings) {
                                "⏳ Запрос на исправление уже отправлен на проверку"
                            } else {
                                context.getString(R.string.main_fix_pending)
                            }
                            // The scope comes from rememberCoroutineScope in AppNavigation, so the
                            // submission goes on after settings closes and is cancelled only when
                            // AppNavigation leaves the composition.
                            scope.launch {
                                try {
                                    submitStationFix(
                                        finalIsAdmin, uuid, newName, context, fixedMessage, errorMessage,
                                        submittedMessage, alreadyFixedMessage, pendingMessage, useRussianStrings
                                    )
                                } catch (e: Exception) {
                                    // If submitting the fix throws, the error message is shown.
                                    Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show()
                                }
                            }
                        },
                        {
                            showSettings = false
                            showFixedStations = true
                        },
                        { showAdminPanel = true },
                        {
                            showSettings = false
                            showBlacklist = true
                        },
                        { },
                        { newLanguage ->
                            changeLanguage(newLanguage)
                        },
                        {
                            // Only sets the flag and the status text; the LaunchedEffect keyed on
                            // isSyncing does the actual sync.
                            isSyncing = true
                            syncStatus = if (useRussianStrings) {
                                "Синхронизация..."
                            } else {
                                context.getString(R.string.sync_in_progress)
                            }
                        },
                        { showUserFixes = true },
                        syncStatus,
                        syncProgress,
                        isSyncing,
                        currentSettings.blacklistTracks,
                        { newBlacklist ->
                            currentSettings = currentSettings.copy(blacklistTracks = newBlacklist)
                            // The same commit path as the settings callback, with only the
                            // blacklist replaced; the player gets the new list straight away.
                            settingsState = currentSettings
                            saveSettingsState(currentSettings)
                            val settings = Settings(
                                currentSettings.themeMode,
                                currentSettings.autoStartStation,
                                currentSettings.autoSwitchStations,
                                currentSettings.autoSwitchInterval,
                                currentSettings.announceTime,
                                newBlacklist
                            )
                            radioPlayerManager.updateSettings(settings)
                        },
                        null,
                        useRussianStrings,
                        { },
                        {
                            showSettings = false
                            // Settings closes first, so the when falls through to the genre dialog
                            // branch.
                            showDialog = true
                        },
                        httpsManager
                    )
                }
                else -> {
                    // The player screen needs both the flag and a current station; if either is
                    // missing, the main screens are shown.
                    if (radioState.showPlayerScreen && radioState.currentStation != null) {
                        PlayerScreen(
                            radioPlayerManager = radioPlayerManager,
                            onOpenSettings = { showSettings = true },
                            model = viewModel,
                            onDismiss = {
                                showBlacklist = true
                            },
                            expanded = useRussianStrings,
                            httpsManager = httpsManager
                        )
                    } else {
                        LaunchedEffect(deviceInfo.isLandscape, radioState.currentStation) {
                        }
                        // Landscape with a station selected gets the landscape layout; portrait,
                        // or any orientation without a station, gets the standard content.
                        if (deviceInfo.isLandscape && radioState.currentStation != null) {
                            MainScreenLandscape(
                                radioPlayerManager = radioPlayerManager,
                                onOpenSettings = { showSettings = true },
                                showHint = useRussianStrings,
                                onNavigate = { showDialog = true },
                                onMessage = { genre, currentSize ->
                                    viewModel.loadMoreStationsForGenre(genre, currentSize)
                                },
                                isEditMode = isAdmin,
                                info = deviceInfo,
                                httpsManager = httpsManager
                            )
                        } else {
                            MainScreenContent(
                                radioPlayerManager = radioPlayerManager,
                                onOpenSettings = { showSettings = true },
                                useRussianStrings = useRussianStrings,
                                onResetFilters = { showDialog = true },
                                onFilterChanged = { genre, currentSize ->
                                    viewModel.loadMoreStationsForGenre(genre, currentSize)
                                },
                                showMemoryIndicator = isAdmin,
                                showMiniPlayer = true,
                                deviceInfo = deviceInfo,
                                httpsManager = httpsManager
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Reports connected only if there is an active network, its capabilities can be read and it
     * has NET_CAPABILITY_INTERNET; any exception reports offline. That capability says the network
     * is meant to reach the internet, not that the internet was reached.
     */
    private fun checkNetworkStatus() {
        try {
            val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
            val network = connectivityManager.activeNetwork
            val capabilities = connectivityManager.getNetworkCapabilities(network)

            val isConnected = network != null &&
                    capabilities != null &&
                    capabilities.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)

            viewModel.updateNetworkStatus(isConnected)
        } catch (e: Exception) {
            viewModel.updateNetworkStatus(false)
        }
    }

    private fun registerNetworkCallback() {
        // registerDefaultNetworkCallback exists from API 24, so older devices keep the one status
        // set by checkNetworkStatus.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
            // The system calls these methods on its own thread, not the main thread, each time the
            // default network appears or is lost.
            val callback = object : android.net.ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: android.net.Network) {
                    viewModel.updateNetworkStatus(true)
                }

                override fun onLost(network: android.net.Network) {
                    viewModel.updateNetworkStatus(false)
                }
            }
            networkCallback = callback
            connectivityManager.registerDefaultNetworkCallback(callback)
        }
    }

    /**
     * Writes the six fields in order. An exception stops the remaining writes and is swallowed;
     * for example, a failure in saveAutoSwitch leaves the interval, time announcement and
     * blacklist unwritten.
     */
    private fun saveSettingsState(settings: SettingsState) {
        try {
            storageManager.saveThemeMode(settings.themeMode)
            storageManager.saveAutoStart(settings.autoStartStation)
            storageManager.saveAutoSwitch(settings.autoSwitchStations)
            storageManager.saveAutoSwitchInterval(settings.autoSwitchInterval)
            storageManager.saveAnnounceTime(settings.announceTime)
            storageManager.saveBlacklist(settings.blacklistTracks)
        } catch (e: Exception) {
            // Ошибка сохранения
        }
    }

    override fun onPause() {
        super.onPause()
        // settingsState is checked with isInitialized here, but radioPlayerManager and
        // storageManager below are used without a check.
        if (::settingsState.isInitialized) {
            saveSettingsState(settingsState)
        }
        radioPlayerManager.saveState()

        val currentState = radioPlayerManager.state.value
        storageManager.saveShowPlayer(currentState.showPlayerScreen)

        val currentStationsByGenre = viewModel.stationsByGenre.value
        // An empty genre map is never written, so an earlier cache is not replaced by nothing.
        if (currentStationsByGenre.isNotEmpty()) {
            val storageManager = StorageManager(this)
            storageManager.saveGenresCache(currentStationsByGenre)
        }
    }

    override fun onStop() {
        super.onStop()
        if (::settingsState.isInitialized) {
            saveSettingsState(settingsState)
        }
        radioPlayerManager.saveState()

        val currentState = radioPlayerManager.state.value
        storageManager.saveShowPlayer(currentState.showPlayerScreen)

        // Stopping is requested only when nothing is playing and no station is selected; a paused
        // player with a station selected sends no intent.
        val hasPlayingState = currentState.isPlaying || currentState.currentStation != null
        if (!hasPlayingState) {
            try {
                val intent = Intent(this, MediaNotificationService::class.java)
                intent.action = "CHECK_AND_STOP"
                // startService can throw when the app is in the background on API 26 and later;
                // the catch keeps onStop from failing.
                startService(intent)
            } catch (e: Exception) {
                // Ошибка остановки service
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters the callback from registerNetworkCallback; below API 24 it is null and this
        // step is skipped.
        networkCallback?.let {
            (getSystemService(CONNECTIVITY_SERVICE) as android.net.ConnectivityManager).unregisterNetworkCallback(it)
        }
        networkCallback = null
        radioPlayerManager.release()
        // The holder is cleared after release, so whatever still reads the holder during release
        // finds the instance.
        RadioPlayerManagerHolder.clear()
        memoryCleaner.stop()
        MemoryMonitor.stopMonitoring()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // TRIM_MEMORY_MODERATE is 60, so only MODERATE and COMPLETE (80) start a clear; the
        // running levels and TRIM_MEMORY_BACKGROUND (40) are lower.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
            lifecycleScope.launch {
                clearMemory()
            }
        }
    }

    override fun onLowMemory() {
        super.onLowMemory()
        // Every low-memory callback starts a clear, with no level check.
        lifecycleScope.launch {
            clearMemory()
        }
    }
}
