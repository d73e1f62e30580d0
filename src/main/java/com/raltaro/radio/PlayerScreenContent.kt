package com.raltaro.radio

import android.widget.Toast
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun PlayerScreenContent(
    radioPlayerManager: RadioPlayerManager,
    onOpenSettings: () -> Unit,
    model: MainViewModel = viewModel(),
    blacklistManager: BlacklistManager? = null,
    onDismiss: (() -> Unit)? = null,
    isWide: Boolean = false,
    isLandscape: Boolean = false,
    showHeader: Boolean = false,
    titleFontSize: TextUnit = 14.sp,
    subtitleFontSize: TextUnit = 14.sp,
    httpsManager: HttpsManager
) {
    val adaptedSizes = rememberAdaptedSizes()
    val deviceInfo = rememberDeviceInfo()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val state by radioPlayerManager.state.collectAsState()
    // With no current station the screen renders nothing. The remembered state below is not
    // created until a station is set.
    val station = state.currentStation ?: return
    val storageManager = remember { StorageManager(context) }
    val playlistManager = radioPlayerManager.playlistManager
    val recentStationIds by model.recentStations.collectAsState()
    val timeUntilNextSwitch by radioPlayerManager.autoSwitchManager.timeUntilNextSwitch.collectAsState()
    val autoSwitchStations = state.settings.autoSwitchStations
    // Состояния
    var showTrackInfoDialog by remember { mutableStateOf(false) }
    var streamDetails by remember { mutableStateOf<StreamDetails?>(null) }
    var isTrackInfoLoading by remember { mutableStateOf(false) }
    var trackHistory by remember { mutableStateOf<TrackHistory?>(null) }
    var showExtendedStreamInfo by remember { mutableStateOf(false) }
    val streamInfoParser = remember { StreamInfoParser(context, isWide) }
    val httpsCheckState by httpsManager.checkState.collectAsState()
	val autoSwitchHttps by httpsManager.autoSwitchHttps.collectAsState()

	// A check result is used only when it belongs to the station on screen. A result left over
	// from the previous station gives null here instead of a stale status.
	val currentHttpsStatus = if (httpsCheckState.stationId == station.stationuuid) {
		httpsCheckState.isHttpsAvailable
	} else {
		null
	}

	// The checking, completed and verified flags are all gated on the same station-id match as the
	// status above.
	val isHttpsChecking = httpsCheckState.stationId == station.stationuuid &&
		httpsCheckState.isChecking
	val isHttpsCheckCompleted = httpsCheckState.stationId == station.stationuuid &&
		httpsCheckState.isCompleted
	val isHttpsVerified = httpsCheckState.stationId == station.stationuuid &&
		httpsCheckState.isHttpsAvailable == true
	var showHttpsSwitchDialog by remember { mutableStateOf(false) }

	var showSelfSignedCertificateDialog by remember { mutableStateOf(false) }

	val isHttpsUrl = remember(station.url) {
		station.url?.startsWith("https://", ignoreCase = true) == true
	}

	// A null URL makes both flags false, which hides the HTTPS button. The https test excludes
	// overlap, although the two prefixes cannot both match anyway.
	val isHttpUrl = remember(station.url) {
		station.url?.startsWith("http://", ignoreCase = true) == true && !isHttpsUrl
	}

	val shouldShowHttpsButton = isHttpsUrl || isHttpUrl // Показывать кнопку для HTTP и HTTPS
	// Strings are resolved here because the click and load callbacks are not composable and cannot
	// call stringResource themselves.
	val msgSwitchedRedirect = stringResource(R.string.https_switched_redirect)
	val msgUnavailable = stringResource(R.string.https_unavailable)
	val msgConnectionError = stringResource(R.string.https_connection_error)
	val msgHttpsSwitched = stringResource(R.string.https_switched)

  	val trackInfoLoadingText = stringResource(R.string.track_info_loading)
	val trackInfoLoadingStreamText = stringResource(R.string.track_info_loading_stream)
	val trackInfoFailedText = stringResource(R.string.track_info_failed)
	LaunchedEffect(Unit) {
	}
	 var trackChangeCounter by remember { mutableStateOf(0) }
	 // Отслеживаем смену трека
	LaunchedEffect(state.currentTrack) {
        trackChangeCounter++
    }
	LaunchedEffect(station.stationuuid, station.url) {
		val url = station.url
		if (url != null) {
			// Сбрасываем состояние и запускаем проверку
			httpsManager.resetCheckState()
			// Если станция начинается с http://, автоматически проверяем HTTPS
			if (url.startsWith("http://", ignoreCase = true)) {
				httpsManager.checkHttpsForStation(url, station.stationuuid)
			}
		}
	}
    // Следим за авто-переключением на HTTPS
	LaunchedEffect(httpsCheckState.isHttpsAvailable, autoSwitchHttps) {
		// The prompt appears only when HTTPS is confirmed, auto-switch is off, and the result is
		// for this station. Any other combination closes a prompt that is already open.
		if (httpsCheckState.isHttpsAvailable == true && !autoSwitchHttps && httpsCheckState.stationId == station.stationuuid) {
			showHttpsSwitchDialog = true
		} else if (showHttpsSwitchDialog) {
			showHttpsSwitchDialog = false
		}
	}
	if (showHttpsSwitchDialog) {
		HttpsSwitchDialog(
			onConfirm = {
				httpsManager.resetCheckState()
				showHttpsSwitchDialog = false
			},
			onDismiss = {
				showHttpsSwitchDialog = false
			},
			onAutoSwitchChange = { autoSwitch ->
				httpsManager.setAutoSwitchHttps(autoSwitch)
			},
			autoSwitch = autoSwitchHttps,
			httpsAvailable = isWide
		)
	}
    val listening_message = stringResource(R.string.you_are_listening)
    val now_playing = stringResource(R.string.now_playing)
    val back_text = stringResource(R.string.settings_back)
    val settings_text = stringResource(R.string.settings)
    val add_to_favorites = stringResource(R.string.toast_added_to_favorites)
    val remove_from_favorites = stringResource(R.string.toast_removed_from_favorites)
    val add_to_favorites_text = stringResource(R.string.add_to_favorites)
    val remove_from_favorites_text = stringResource(R.string.remove_from_favorites)
    val next_switch_text = stringResource(R.string.next_station_in)
    val seconds_text = stringResource(R.string.seconds_short)
    val track_info_text = stringResource(R.string.track_info)
	val radiohttps = stringResource(R.string.https_switch_To_HTTPS)
	val cancel = stringResource(R.string.cancel)
    val not_available = stringResource(R.string.n_a)

    var listeningSeconds by remember { mutableLongStateOf(0L) }
	var sessionSeconds by remember { mutableLongStateOf(0L) }
    var isTimerActive by remember { mutableStateOf(false) }
	var startTime by remember { mutableLongStateOf(0L) }
	val nextSwitchSeconds = timeUntilNextSwitch
	val isPlaying = state.isPlaying
	// Раз в секунду добавляем прошедшее время, пока идёт воспроизведение
    LaunchedEffect(isPlaying) {
	if (!state.isPlaying) {
		isTimerActive = false
		return@LaunchedEffect
	}
    isTimerActive = true
	startTime = System.currentTimeMillis()
	// Only whole seconds are added, and startTime then moves to the current time. For example, a
	// wake-up after 1003 ms adds 1 second and drops the 3 ms remainder.
	while (isTimerActive) {
	delay(1000)
	val currentTime = System.currentTimeMillis()
	val elapsedSeconds = (currentTime - startTime) / 1000
	if (elapsedSeconds > 0) {
	listeningSeconds += elapsedSeconds
	sessionSeconds = listeningSeconds
	startTime = currentTime
	}
	}
		}
	// Counters go back to zero only when the station changes, so the listening time covers one
	// station across any pauses.
	LaunchedEffect(station) {
	// Сбрасываем счетчики при смене станции
	listeningSeconds = 0L
	sessionSeconds = 0L
	}
			Scaffold(
        topBar = {
			TopBarSection(
				radioPlayerManager = radioPlayerManager,
				onOpenSettings = onOpenSettings,
				adaptedSizes = adaptedSizes,
				isWide = isWide,
				isLandscape = isLandscape,
				listening_message = listening_message,
				backText = back_text,
				settingsText = settings_text
				)
			},
	) { paddingValues ->
        MainScreenSection(
			paddingValues = paddingValues,
			adaptedSizes = adaptedSizes,
			radioPlayerManager = radioPlayerManager,
			scope = scope,
			currentStation = station,
			playerState = state,
			recentStations = recentStationIds,
			onDismiss = onDismiss,
			isWide = isWide,
			isLandscape = isLandscape,
			showHeader = showHeader,
			subtitleFontSize = subtitleFontSize,
			autoSwitchStations = autoSwitchStations,
			nextSwitchSeconds = nextSwitchSeconds,
			timeUntilNextSwitch = timeUntilNextSwitch,
			sessionSeconds = sessionSeconds,
			playlistUpdateTrigger = trackChangeCounter,
			nextSwitchText = next_switch_text,
			secondsText = seconds_text,
			addToFavoritesText = add_to_favorites_text,
			removeFromFavoritesText = remove_from_favorites_text,
			notAvailableText = not_available,
			switchToHttpsText = radiohttps,
			onLikeClick = { newState ->
				scope.launch {
					model.addToRecentFavorites(station.stationuuid)
					model.refreshFavorites()

					// The toast text follows the new like state: true shows the added message,
					// false shows the removed one.
					Toast.makeText(context, if (!newState) {
						remove_from_favorites
						} else {
							add_to_favorites
							}, Toast.LENGTH_SHORT).show()
					}
				},
			streamInfoParser = streamInfoParser,
			onTrackInfoRequested = {
				showTrackInfoDialog = true
				isTrackInfoLoading = true
			},
			onTrackInfoLoaded = { history, details, extended ->
				trackHistory = history
				streamDetails = details
				showExtendedStreamInfo = extended
				isTrackInfoLoading = false
			},
			onTrackInfoFailed = {
				isTrackInfoLoading = false
				showTrackInfoDialog = false
				Toast.makeText(context, trackInfoFailedText, Toast.LENGTH_SHORT).show()
			},
			showHttpsButton = shouldShowHttpsButton,
			isHttpsUrl = isHttpsUrl,
			isHttpUrl = isHttpUrl,
			isHttpsChecking = isHttpsChecking,
			isHttpsCheckCompleted = isHttpsCheckCompleted,
			isHttpsVerified = isHttpsVerified,
			currentHttpsStatus = currentHttpsStatus,
			httpsCheckState = httpsCheckState,
			httpsManager = httpsManager
					)

    }

	if (showHttpsSwitchDialog) {
		HttpsSwitchDialog(
			onConfirm = {
				httpsManager.resetCheckState()
				showHttpsSwitchDialog = false
			},
			onDismiss = {
				showHttpsSwitchDialog = false
			},
			onAutoSwitchChange = { autoSwitch ->
				httpsManager.setAutoSwitchHttps(autoSwitch)
			},
			autoSwitch = autoSwitchHttps,
			httpsAvailable = isWide
		)
	}

	if (showSelfSignedCertificateDialog) {
		SelfSignedCertificateDialog(
			onDismiss = { showSelfSignedCertificateDialog = false },
			isSelfSigned = isWide
		)
	}
	if (showTrackInfoDialog) {
		// Cancelling while loading hides the dialog. A load that finishes afterwards still stores
		// its result, but nothing is shown because showTrackInfoDialog stays false.
		if (isTrackInfoLoading) {
			AlertDialog(
				onDismissRequest = {
					showTrackInfoDialog = false
					isTrackInfoLoading = false
				},
				confirmButton = {
					TextButton(onClick = {
						showTrackInfoDialog = false
						isTrackInfoLoading = false
					}) {
						Text(
							text = cancel,
							style = if (isWide) MaterialTheme.typography.titleMedium else MaterialTheme.typography.bodyMedium,
							modifier = Modifier.padding(adaptedSizes.dp(4))
						)
					}
				},
				title = {
					Text(
						text = trackInfoLoadingText,
						style = if (isWide) MaterialTheme.typography.headlineSmall else MaterialTheme.typography.titleMedium,
						modifier = Modifier.padding(adaptedSizes.dp(4))
					)
				},
				text = {
					Row(verticalAlignment = Alignment.CenterVertically) {
						CircularProgressIndicator(modifier = Modifier.size(adaptedSizes.dp(24)))
						Spacer(modifier = Modifier.width(adaptedSizes.dp(12)))
						Text(
							text = trackInfoLoadingStreamText,
							style = if (isWide) MaterialTheme.typography.bodyLarge else MaterialTheme.typography.bodyMedium
						)
					}
				},
				shape = RoundedCornerShape(adaptedSizes.dp(20)),
				containerColor = AppColors.surface
			)
		} else if (streamDetails != null) {
			// This relies on trackHistory being set together with streamDetails in
			// onTrackInfoLoaded. A null history here would throw.
			StreamDetailsDialog(
				trackHistory!!,
				streamDetails!!,
				{
					// Clearing the details makes the next request start again from the loading
					// dialog rather than reopening the previous result.
					showTrackInfoDialog = false
					streamDetails = null
					trackHistory = null
					showExtendedStreamInfo = false
				},
				isWide,
				showExtendedStreamInfo
			)
		}
	}
	}
