package com.raltaro.radio

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import com.raltaro.radio.data.RadioStation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Верхняя панель экрана плеера: «назад» к главному экрану и настройки.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TopBarSection(
    radioPlayerManager: RadioPlayerManager,
    onOpenSettings: () -> Unit,
    adaptedSizes: AdaptedSizes,
    isWide: Boolean,
    isLandscape: Boolean,
    listening_message: String,
    backText: String,
    settingsText: String
) {
    TopAppBar(
        title = {
            Text(
                text = listening_message,
                fontSize = adaptedSizes.sp(if (isWide) 20 else 18),
                fontWeight = FontWeight.Bold
            )
        },
        navigationIcon = {
            // The player is a state of the player manager, so going back clears that flag
            IconButton(onClick = { radioPlayerManager.setShowPlayerScreen(false) }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = backText)
            }
        },
        actions = {
            IconButton(onClick = onOpenSettings) {
                Icon(Icons.Default.Settings, contentDescription = settingsText)
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = if (isLandscape) AppColors.surface else MaterialTheme.colorScheme.surface
        )
    )
}

// Основная часть экрана плеера: станция, трек, таймеры, управление, HTTPS и списки станций.
@Composable
fun MainScreenSection(
    paddingValues: PaddingValues,
    adaptedSizes: AdaptedSizes,
    radioPlayerManager: RadioPlayerManager,
    scope: CoroutineScope,
    currentStation: RadioStation,
    playerState: RadioPlayerState,
    recentStations: List<RadioStation>,
    onDismiss: (() -> Unit)?,
    isWide: Boolean,
    isLandscape: Boolean,
    showHeader: Boolean,
    subtitleFontSize: TextUnit,
    autoSwitchStations: Boolean,
    nextSwitchSeconds: Long?,
    timeUntilNextSwitch: Long?,
    sessionSeconds: Long,
    playlistUpdateTrigger: Int,
    nextSwitchText: String,
    secondsText: String,
    addToFavoritesText: String,
    removeFromFavoritesText: String,
    notAvailableText: String,
    switchToHttpsText: String,
    onLikeClick: (Boolean) -> Unit,
    streamInfoParser: StreamInfoParser,
    onTrackInfoRequested: () -> Unit,
    onTrackInfoLoaded: (TrackHistory?, StreamDetails?, Boolean) -> Unit,
    onTrackInfoFailed: () -> Unit,
    showHttpsButton: Boolean,
    isHttpsUrl: Boolean,
    isHttpUrl: Boolean,
    isHttpsChecking: Boolean,
    isHttpsCheckCompleted: Boolean,
    isHttpsVerified: Boolean,
    currentHttpsStatus: Boolean?,
    httpsCheckState: HttpsManager.HttpsCheckState,
    httpsManager: HttpsManager
) {
    val sizes = adaptedSizes
    val isFavorite = playerState.favorites.any { it.stationuuid == currentStation.stationuuid }
    val showLabels = remember { mutableStateOf(true) }
    val requestTrackInfo: () -> Unit = {
        onTrackInfoRequested()
        val streamUrl = currentStation.url_resolved ?: currentStation.url ?: ""
        scope.launch {
            try {
                val details = streamInfoParser.getStreamDetails(streamUrl)
                val title = playerState.currentTrack.ifBlank { currentStation.name }
                val history = TrackHistory(
                    title, currentStation.stationuuid, currentStation.name, streamUrl,
                    System.currentTimeMillis(), "", ""
                )
                onTrackInfoLoaded(history, details, showHeader)
            } catch (e: Exception) {
                onTrackInfoFailed()
            }
        }
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(paddingValues)
            .background(Brush.verticalGradient(listOf(MaterialTheme.colorScheme.surface, AppColors.background)))
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(sizes.dp(16)),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(sizes.dp(12))
        ) {
            if (showHeader) {
                Text(stringResource(R.string.now_playing), color = AppColors.onSurfaceVariant, fontSize = subtitleFontSize)
            }
            // Логотип и название станции
            Box(
                modifier = Modifier
                    .size(sizes.dp(if (isWide) 140 else 120))
                    .clip(CircleShape)
                    .background(Brush.horizontalGradient(listOf(AppColors.primary, AppColors.primaryDark))),
                contentAlignment = Alignment.Center
            ) {
                CachedImage(
                    url = currentStation.favicon,
                    contentDescription = currentStation.name,
                    modifier = Modifier.fillMaxSize(),
                    defaultText = currentStation.name.take(2).uppercase()
                )
            }
            Text(
                text = currentStation.customName ?: currentStation.name,
                color = AppColors.onSurface,
                fontSize = sizes.sp(if (isWide) 24 else 20),
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            Text(
                text = playerState.currentTrack.ifBlank { notAvailableText },
                color = AppColors.primary,
                fontSize = subtitleFontSize,
                textAlign = TextAlign.Center
            )
            RealAudioWaveform(
                isPlaying = playerState.isPlaying,
                modifier = Modifier.fillMaxWidth().height(sizes.dp(40)),
                isLoading = playerState.isBuffering
            )
            // Время прослушивания и таймер автопереключения
            Text(
                text = formatListeningTime(sessionSeconds),
                color = AppColors.onSurfaceVariant,
                fontSize = sizes.sp(14)
            )
            val remaining = nextSwitchSeconds ?: timeUntilNextSwitch
            if (autoSwitchStations && remaining != null) {
                Text(
                    text = "$nextSwitchText $remaining $secondsText",
                    color = AppColors.primary,
                    fontSize = sizes.sp(14)
                )
            }
            // Кнопки управления
            Row(
                horizontalArrangement = Arrangement.spacedBy(sizes.dp(12)),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = {
                    if (isFavorite) {
                        radioPlayerManager.removeFromFavorites(currentStation.stationuuid)
                    } else {
                        radioPlayerManager.addToFavorites(currentStation)
                    }
                    onLikeClick(!isFavorite)
                }) {
                    Icon(
                        imageVector = if (isFavorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                        contentDescription = if (isFavorite) removeFromFavoritesText else addToFavoritesText,
                        tint = AppColors.error
                    )
                }
                IconButton(
                    onClick = { radioPlayerManager.togglePlayPause() },
                    modifier = Modifier.size(sizes.dp(64)).clip(CircleShape).background(AppColors.primary)
                ) {
                    Icon(
                        imageVector = if (playerState.isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                        contentDescription = null,
                        tint = AppColors.onPrimary,
                        modifier = Modifier.size(sizes.dp(40))
                    )
                }
                IconButton(onClick = { radioPlayerManager.stop() }) {
                    Icon(Icons.Default.Stop, contentDescription = null, tint = AppColors.onSurface)
                }
                // Чёрный список треков открывает экран, который показывает хост
                if (onDismiss != null) {
                    IconButton(onClick = onDismiss) {
                        Icon(Icons.Default.Block, contentDescription = stringResource(R.string.blacklist_screen_title), tint = AppColors.error)
                    }
                }
                // Информация о треке и потоке
                IconButton(onClick = requestTrackInfo) {
                    Icon(Icons.Default.Info, contentDescription = stringResource(R.string.track_info), tint = AppColors.onSurface)
                }
            }
            // HTTPS: проверка, кнопка переключения или статус протокола
            if (showHttpsButton) {
                val httpsUrl = httpsCheckState.httpsUrl
                when {
                    isHttpUrl && isHttpsChecking -> AnimatedHttpsSkeleton(buttonSize = sizes.dp(48))
                    isHttpUrl && isHttpsVerified && httpsUrl != null -> AnimatedHttpsButton(
                        onClick = {
                            radioPlayerManager.playStation(currentStation.copy(url = httpsUrl, url_resolved = httpsUrl))
                            httpsManager.resetCheckState()
                        },
                        buttonSize = sizes.dp(48)
                    )
                    else -> Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            imageVector = if (isHttpsUrl) Icons.Default.Lock else Icons.Default.LockOpen,
                            contentDescription = if (isHttpUrl && isHttpsCheckCompleted && currentHttpsStatus == false) {
                                stringResource(R.string.https_unavailable)
                            } else {
                                switchToHttpsText
                            },
                            tint = if (isHttpsUrl) AppColors.success else AppColors.warning,
                            modifier = Modifier.size(sizes.dp(20))
                        )
                        Text(
                            text = if (isHttpsUrl) " HTTPS" else " HTTP",
                            color = if (isHttpsUrl) AppColors.success else AppColors.warning,
                            fontSize = sizes.sp(12)
                        )
                    }
                }
            }
            // История треков станции, если она есть
            if (radioPlayerManager.playlistManager.getStationHistory(currentStation.stationuuid).isNotEmpty()) {
                TrackHistorySectionWrapper(
                    playerManager = radioPlayerManager,
                    source = "PlayerScreenContent",
                    isUnknown = isWide,
                    onOpenHistory = requestTrackInfo,
                    currentTrack = playerState.currentTrack
                )
            }
            // В альбомной раскладке списки стоят в правой колонке
            if (!isLandscape) {
                key(playlistUpdateTrigger) {
                    StationListsPanel(
                        recent = recentStations,
                        favoritesList = playerState.favorites,
                        currentStation = currentStation,
                        radioPlayerManager = radioPlayerManager,
                        isLandscapeLayout = false,
                        showHint = false,
                        showClearButton = false,
                        showLabels = showLabels.value,
                        onShowLabelsChange = { showLabels.value = it },
                        showToggleButton = true,
                        onClearRecentStations = {},
                        modifier = Modifier.fillMaxWidth().heightIn(max = sizes.dp(400))
                    )
                }
            }
        }
    }
}

// Диалог со сведениями о треке и потоке: название, слушатели, битрейт, адрес потока.
@Composable
fun StreamDetailsDialog(
    trackHistory: TrackHistory,
    details: StreamDetails,
    onDismiss: () -> Unit,
    isWide: Boolean,
    showExtended: Boolean
) {
    val context = LocalContext.current
    val sizes = rememberAdaptedSizes()
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                text = trackHistory.trackName,
                style = if (isWide) MaterialTheme.typography.headlineSmall else MaterialTheme.typography.titleMedium
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(sizes.dp(6))) {
                Text(trackHistory.stationName, color = AppColors.primary, fontWeight = FontWeight.Bold)
                Text(
                    text = stringResource(if (details.isOnline) R.string.stream_status_online else R.string.stream_status_offline),
                    color = if (details.isOnline) AppColors.success else AppColors.error
                )
                listOf(details.streamName, details.streamTitle, details.genre)
                    .filter { it.isNotBlank() }
                    .forEach { Text(it) }
                if (details.bitrate > 0) Text("${details.bitrate} kbps ${details.contentType}")
                if (details.listenersCurrent > 0 || details.listenersPeak > 0) {
                    Text("👥 ${details.listenersCurrent} / ${details.listenersPeak}")
                }
                if (showExtended) {
                    listOf(details.streamDescription, details.streamAnnotation, details.streamInfo, details.errorMessage)
                        .filter { it.isNotBlank() }
                        .forEach { Text(it, color = AppColors.onSurfaceVariant, fontSize = sizes.sp(12)) }
                }
                SelectionContainer {
                    Text(trackHistory.streamUrl, color = AppColors.onSurfaceVariant, fontSize = sizes.sp(11))
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.close)) }
        },
        dismissButton = {
            Row {
                IconButton(onClick = { copyToClipboard(context, trackHistory.streamUrl) }) {
                    Icon(Icons.Default.ContentCopy, contentDescription = "URL")
                }
                IconButton(onClick = {
                    shareStream(context, trackHistory.streamUrl, trackHistory.trackName, trackHistory.stationName)
                }) { Icon(Icons.Default.Share, contentDescription = stringResource(R.string.share_stream)) }
            }
        },
        shape = RoundedCornerShape(sizes.dp(20)),
        containerColor = AppColors.surface
    )
}
