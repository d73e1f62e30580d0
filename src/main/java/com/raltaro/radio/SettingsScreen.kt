/*
 * Lays out the settings screen as a scrolling column of cards. Each card is a SettingsSection, and
 * the SwitchRow, ChoiceRow and NavigationRow helpers each turn a value and a callback into one
 * control. The screen keeps no settings of its own: every switch or chip builds a copy of
 * SettingsState and passes it to onSettingsChange, and the new values come back through the
 * settings parameter. Local state holds only the chosen language, the station-name draft and the
 * cache statistics. When useRussianStrings is set, the labels are fixed Russian text instead of
 * string resources.
 */
package com.raltaro.radio

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.launch

/**
 * Настройки: тема, автозапуск, автопереключение и его интервал, озвучка времени, HTTPS, язык,
 * чёрный список, жанры, кэш, исправление названия станции, политика конфиденциальности и
 * (для администратора) режим гостя, исправления пользователей, админ-панель и синхронизация.
 * Каждое изменение настроек уходит в onSettingsChange, который их сохраняет и применяет.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    settings: SettingsState,
    onSettingsChange: (SettingsState) -> Unit,
    isAdmin: Boolean,
    isGuestMode: Boolean,
    onGuestModeChange: (Boolean) -> Unit,
    onRefreshUi: () -> Unit,
    onOpenPrivacyPolicy: () -> Unit,
    stationName: String,
    originalStationName: String,
    stationUuid: String,
    onFixStationName: (String, String) -> Unit,
    onOpenFixedStations: () -> Unit,
    onOpenAdminPanel: () -> Unit,
    onOpenBlacklist: () -> Unit,
    onCacheCleared: () -> Unit,
    onLanguageChange: (String) -> Unit,
    onSync: () -> Unit,
    onOpenUserFixes: () -> Unit,
    syncStatus: String,
    syncProgress: Int,
    isSyncing: Boolean,
    blacklistTracks: List<String>,
    onBlacklistChange: (List<String>) -> Unit,
    adaptedSizes: AdaptedSizes?,
    useRussianStrings: Boolean,
    onOpenAuth: () -> Unit,
    onEditGenres: () -> Unit,
    httpsManager: HttpsManager
) {
    // Sizes passed in by the caller are used as they are. Only when the parameter is null are they
    // remembered here.
    val sizes = adaptedSizes ?: rememberAdaptedSizes()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // ru picks between an inline Russian literal and the localised string resource for each label
    // below.
    val ru = useRussianStrings
    // The HTTPS switch reads its value from HttpsManager rather than SettingsState, and its toggle
    // writes straight back to the manager without going through onSettingsChange.
    val autoSwitchHttps by httpsManager.autoSwitchHttps.collectAsState()
    // The language is held locally so the chip highlight moves on the tap itself. onLanguageChange
    // carries out the actual change.
    var language by remember { mutableStateOf(LanguageManager.getCurrentLanguage(context)) }
    // This is keyed on stationUuid. The draft resets to the new station's name when another
    // station is shown, but survives recompositions for the same station.
    var newStationName by remember(stationUuid) { mutableStateOf(stationName) }
    // These three holders are passed to loadCacheStats, which writes the loading flag, the results
    // and the visibility into them.
    val isLoadingStats = remember { mutableStateOf(false) }
    val cacheStats = remember { mutableStateOf<Map<String, Any>?>(null) }
    val showStats = remember { mutableStateOf(false) }

    // Strings used inside click handlers are read here during composition, because stringResource
    // is composable and cannot be called from an onClick lambda.
    val fixNameEmpty = stringResource(R.string.fix_name_empty)
    val cacheCleared = stringResource(R.string.settings_cache_cleared)
    val cacheImageCleared = stringResource(R.string.cache_image_cleared)
    val cacheFolders = stringResource(R.string.cache_folders)
    val cacheClearError = stringResource(R.string.cache_clear_error)
    val errorToast = stringResource(R.string.error_toast)

    Scaffold(
        topBar = {
            SettingsScreenHeaderBar(
                title = if (ru) "Настройки" else stringResource(R.string.settings),
                onBack = onBack,
                actions = {},
                backContentDescription = if (ru) "Назад" else stringResource(R.string.settings_back),
                clearContentDescription = ""
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(sizes.dp(16)),
            verticalArrangement = Arrangement.spacedBy(sizes.dp(12))
        ) {
            // The theme chips match settings.themeMode against the keys auto, dark and light. A
            // stored value outside these three leaves no chip selected.
            SettingsSection(sizes, if (ru) "Тема" else stringResource(R.string.theme)) {
                ChoiceRow(
                    sizes,
                    listOf(
                        "auto" to (if (ru) "Авто" else stringResource(R.string.theme_auto)),
                        "dark" to (if (ru) "Тёмная" else stringResource(R.string.theme_dark)),
                        "light" to (if (ru) "Светлая" else stringResource(R.string.theme_light))
                    ),
                    settings.themeMode
                ) { onSettingsChange(settings.copy(themeMode = it)) }
            }

            SettingsSection(sizes, if (ru) "Воспроизведение" else "Playback") {
                // Each switch sends a copy of settings with just one field changed, so the other
                // settings pass through unchanged.
                SwitchRow(sizes, if (ru) "Автозапуск последней станции" else "Auto-start the last station", settings.autoStartStation) {
                    onSettingsChange(settings.copy(autoStartStation = it))
                }
                SwitchRow(sizes, if (ru) "Автопереключение станций" else stringResource(R.string.auto_switch), settings.autoSwitchStations) {
                    onSettingsChange(settings.copy(autoSwitchStations = it))
                }
                // The interval chips appear only while auto-switch is on. The values are minutes:
                // 5, 30 or 60. Any other stored interval shows no chip as selected.
                if (settings.autoSwitchStations) {
                    Text(if (ru) "Интервал" else stringResource(R.string.auto_switch_interval), color = AppColors.onSurfaceVariant, fontSize = sizes.sp(13))
                    ChoiceRow(
                        sizes,
                        listOf(
                            5 to (if (ru) "5 мин" else stringResource(R.string.minutes_5_short)),
                            30 to (if (ru) "30 мин" else stringResource(R.string.minutes_30_short)),
                            60 to (if (ru) "60 мин" else stringResource(R.string.minutes_60_short))
                        ),
                        settings.autoSwitchInterval
                    ) { onSettingsChange(settings.copy(autoSwitchInterval = it)) }
                }
                SwitchRow(sizes, if (ru) "Озвучивать время" else stringResource(R.string.announce_time), settings.announceTime) {
                    onSettingsChange(settings.copy(announceTime = it))
                }
                // This switch never touches SettingsState, so onSettingsChange is not called when
                // it changes.
                SwitchRow(sizes, if (ru) "Переходить на HTTPS автоматически" else stringResource(R.string.https_switch_auto_desc), autoSwitchHttps) {
                    httpsManager.setAutoSwitchHttps(it)
                }
            }

            SettingsSection(sizes, if (ru) "Язык" else stringResource(R.string.language), SettingsScreenSingletons.languageIcon) {
                ChoiceRow(
                    sizes,
                    listOf(
                        "system" to (if (ru) "Системный" else stringResource(R.string.language_system)),
                        "ru" to (if (ru) "Русский" else stringResource(R.string.language_russian)),
                        "en" to (if (ru) "English" else stringResource(R.string.language_english))
                    ),
                    language
                ) {
                    // The local value is set first so the chip shows the choice before the
                    // language change takes effect.
                    language = it
                    onLanguageChange(it)
                }
            }

            SettingsSection(sizes, if (ru) "Чёрный список" else stringResource(R.string.blacklist), SettingsScreenSingletons.blockIcon) {
                // The label shows the size of blacklistTracks. With three tracks and ru set, it
                // reads "Треков: 3".
                NavigationRow(sizes, "${if (ru) "Треков" else stringResource(R.string.blacklist_screen_title)}: ${blacklistTracks.size}", onOpenBlacklist)
            }

            SettingsSection(sizes, if (ru) "Жанры" else stringResource(R.string.genres), SettingsScreenSingletons.sortIcon) {
                NavigationRow(sizes, if (ru) "Упорядочить жанры" else stringResource(R.string.sort_genres), onEditGenres)
            }

            SettingsSection(sizes, if (ru) "Кэш" else stringResource(R.string.cache_management), SettingsScreenSingletons.deleteIcon) {
                Row(horizontalArrangement = Arrangement.spacedBy(sizes.dp(8))) {
                    // The statistics load in a coroutine of the screen's scope. The button stays
                    // disabled while isLoadingStats is true.
                    OutlinedButton(
                        onClick = {
                            scope.launch {
                                // A new FirebaseStorageManager is created on every tap.
                                loadCacheStats(FirebaseStorageManager(context), context, ru, errorToast, isLoadingStats, cacheStats, showStats)
                            }
                        },
                        enabled = !isLoadingStats.value
                    ) { Text(if (ru) "Статистика" else stringResource(R.string.cache_stats_title)) }
                    Button(onClick = {
                        scope.launch {
                            // onCacheCleared runs in the same coroutine, only after
                            // clearAllCacheAndNotify has returned.
                            clearAllCacheAndNotify(context, ru, cacheCleared)
                            onCacheCleared()
                        }
                    }) { Text(if (ru) "Очистить кэш" else stringResource(R.string.settings_clear_cache_btn)) }
                }
                // Clearing the image and folder cache runs directly in the click handler, without
                // the coroutine that the full clear uses.
                OutlinedButton(onClick = {
                    clearImageAndFolderCache(context, ru, cacheImageCleared, cacheFolders, cacheClearError)
                }) { Text(if (ru) "Очистить кэш изображений" else stringResource(R.string.clear_image_cache)) }
                val stats = cacheStats.value
                // The statistics list appears only after a load has filled cacheStats and set
                // showStats. Each entry is printed as "key: value".
                if (showStats.value && stats != null) {
                    stats.forEach { (key, value) ->
                        Text("$key: $value", color = AppColors.onSurfaceVariant, fontSize = sizes.sp(12))
                    }
                }
            }

            SettingsSection(sizes, if (ru) "Исправить название станции" else stringResource(R.string.fix_station_name), SettingsScreenSingletons.editIcon) {
                // An empty stationUuid means no station is selected. The editor is then hidden,
                // but the link to the fixed stations still shows.
                if (stationUuid.isEmpty()) {
                    Text(if (ru) "Станция не выбрана" else stringResource(R.string.settings_unknown_station), color = AppColors.onSurfaceVariant, fontSize = sizes.sp(13))
                } else {
                    // The original name is shown above the field only when it differs from the
                    // name in use.
                    if (originalStationName != stationName) {
                        Text(originalStationName, color = AppColors.onSurfaceVariant, fontSize = sizes.sp(12))
                    }
                    OutlinedTextField(
                        value = newStationName,
                        onValueChange = { newStationName = it },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true
                    )
                    // Blank input shows a toast. Otherwise the uuid and the trimmed name are sent,
                    // so "  My Station " becomes "My Station".
                    Button(onClick = {
                        if (newStationName.isBlank()) {
                            Toast.makeText(context, if (ru) "Введите название" else fixNameEmpty, Toast.LENGTH_SHORT).show()
                        } else {
                            onFixStationName(stationUuid, newStationName.trim())
                        }
                    }) { Text(if (ru) "Исправить" else stringResource(R.string.fix_station_name)) }
                }
                NavigationRow(sizes, if (ru) "Исправленные станции" else stringResource(R.string.fixed_stations), onOpenFixedStations, SettingsScreenSingletons.checkCircleIcon)
            }

            SettingsSection(sizes, if (ru) "Политика конфиденциальности" else stringResource(R.string.privacy_policy)) {
                NavigationRow(sizes, if (ru) "Открыть" else stringResource(R.string.privacy_policy), onOpenPrivacyPolicy)
            }

            // The admin card is composed only when isAdmin is true. Without it, guest mode, user
            // fixes, the admin panel and sync cannot be reached from this screen.
            if (isAdmin) {
                SettingsSection(sizes, if (ru) "Администратор" else stringResource(R.string.admin_panel), SettingsScreenSingletons.adminPanelSettingsIcon) {
                    SwitchRow(sizes, if (ru) "Гостевой режим" else stringResource(R.string.settings_guest_mode), isGuestMode, onGuestModeChange)
                    NavigationRow(sizes, if (ru) "Исправления пользователей" else stringResource(R.string.user_fixes), onOpenUserFixes, SettingsScreenSingletons.swapIcon)
                    NavigationRow(sizes, if (ru) "Админ-панель" else stringResource(R.string.admin_panel), onOpenAdminPanel)
                    // The sync button is disabled while isSyncing is true, so a second sync cannot
                    // be started from here during a run.
                    Button(onClick = onSync, enabled = !isSyncing) {
                        Text(if (ru) "Синхронизировать" else stringResource(R.string.settings_sync_start))
                    }
                    // The progress stays visible after a sync ends if syncStatus is non-empty.
                    // syncProgress is a percentage, so 45 fills the bar to 0.45.
                    if (isSyncing || syncStatus.isNotEmpty()) {
                        LinearProgressIndicator(progress = { syncProgress / 100f }, modifier = Modifier.fillMaxWidth())
                        Text(syncStatus, color = AppColors.onSurfaceVariant, fontSize = sizes.sp(12))
                    }
                }
            }
        }
    }
}

/**
 * Верхняя панель экранов настроек: заголовок, «назад» и действия справа.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreenHeaderBar(
    title: String,
    onBack: () -> Unit,
    actions: @Composable RowScope.() -> Unit,
    backContentDescription: String,
    clearContentDescription: String
) {
    // The title and back icon are white on AppColors.surface. The actions lambda fills the
    // right-hand slot as given, and the back button only calls onBack.
    TopAppBar(
        title = { Text(title, color = Color.White, fontWeight = FontWeight.Bold) },
        navigationIcon = {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, backContentDescription, tint = Color.White)
            }
        },
        actions = actions,
        colors = TopAppBarDefaults.topAppBarColors(containerColor = AppColors.surface)
    )
}

/**
 * This card wraps each settings group: a row with an optional icon and a bold title, then the
 * caller's content, with items spaced 8 scaled dp apart.
 */
@Composable
private fun SettingsSection(
    sizes: AdaptedSizes,
    title: String,
    icon: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(sizes.dp(12)),
        colors = CardDefaults.cardColors(containerColor = AppColors.surfaceVariant)
    ) {
        Column(modifier = Modifier.padding(sizes.dp(12)), verticalArrangement = Arrangement.spacedBy(sizes.dp(8))) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(sizes.dp(8))) {
                // Without an icon, the title starts at the left edge of the row.
                icon?.invoke()
                Text(title, color = Color.White, fontSize = sizes.sp(16), fontWeight = FontWeight.Bold)
            }
            content()
        }
    }
}

/**
 * weight(1f) gives the label all the remaining width, which keeps the switch at the right-hand
 * end.
 */
@Composable
private fun SwitchRow(sizes: AdaptedSizes, label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), color = Color.White, fontSize = sizes.sp(14))
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/**
 * There is one FilterChip per option, selected when its value equals selected by ==. A tap passes
 * the option's value, not its label, to onSelect.
 */
@Composable
private fun <T> ChoiceRow(sizes: AdaptedSizes, options: List<Pair<T, String>>, selected: T, onSelect: (T) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(sizes.dp(8))) {
        options.forEach { (value, label) ->
            FilterChip(selected = value == selected, onClick = { onSelect(value) }, label = { Text(label) })
        }
    }
}

/**
 * The whole row width is clickable. Because the padding comes after clickable, the vertical
 * padding is part of the touch area.
 */
@Composable
private fun NavigationRow(sizes: AdaptedSizes, label: String, onClick: () -> Unit, icon: (@Composable () -> Unit)? = null) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = sizes.dp(8)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(sizes.dp(8))
    ) {
        icon?.invoke()
        Text(label, color = AppColors.primary, fontSize = sizes.sp(14))
    }
}
