/*
 * Renders the full-screen player for the station the player manager reports as current, and
 * renders nothing while there is none. PlayerScreenContent collects the player, HTTPS-check,
 * auto-switch and recent-station flows and derives HTTPS flags that only count when the check
 * result belongs to the station on screen. It keeps the dialog and track-info values as remembered
 * MutableState objects and hands those objects to PlayerScreenBody, so tap handlers deep in the
 * body can write them and the dialogs at the end of PlayerScreenContent react. Tapping the station
 * icon runs loadTrackInfo in the screen's coroutine scope, which fills the history and details
 * states that drive a loading dialog and then a details dialog. Switching to HTTPS replays a copy
 * of the station with the checked HTTPS address and resets the check state. Listening time grows
 * in a one-second loop while playback runs and returns to zero when the station changes.
 */
package com.raltaro.radio

import android.widget.Toast
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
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
import androidx.compose.runtime.rememberUpdatedState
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
import android.content.Context
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.raltaro.radio.data.RadioStation
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FloatingActionButton
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop

/**
 * Screen entry point that owns every piece of screen state and passes it down. The composable
 * returns early when there is no current station, so nothing is drawn and none of the states below
 * are created in that composition. Most values reach PlayerScreenBody either as plain snapshots or
 * as State objects, and the body writes back only through the MutableState objects it receives.
 * The HTTPS dialog, the self-signed certificate dialog and the track-info dialogs are drawn after
 * the Scaffold, so they appear above it.
 */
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
    // Each new RadioPlayerState emitted by the manager recomposes the screen, and the checks below
    // reread currentStation, currentTrack and isPlaying from it.
    val state by radioPlayerManager.state.collectAsState()
    // The elvis return exits the composable, so the screen body and dialogs are skipped until the
    // player reports a station.
    val station = state.currentStation ?: return
    val storageManager = remember { StorageManager(context) }
    val playlistManager = radioPlayerManager.playlistManager
    val recentStationIds by model.recentStations.collectAsState()
    val timeUntilNextSwitch by radioPlayerManager.autoSwitchManager.timeUntilNextSwitch.collectAsState()
    // This setting decides whether the countdown card with the time until the next auto-switch is
    // shown.
    val autoSwitchStations = state.settings.autoSwitchStations
    // Состояния
    val showTrackInfoDialogState = remember { mutableStateOf(false) }
    // The states are created as objects first and then delegated, because PlayerScreenBody and
    // loadTrackInfo need the MutableState objects themselves to write into. The delegated vars
    // here read and write those same objects.
    var showTrackInfoDialog by showTrackInfoDialogState
    val streamDetailsState = remember { mutableStateOf<StreamDetails?>(null) }
    var streamDetails by streamDetailsState
    val isTrackInfoLoadingState = remember { mutableStateOf(false) }
    var isTrackInfoLoading by isTrackInfoLoadingState
    val trackHistoryState = remember { mutableStateOf<TrackHistory?>(null) }
    // Holds the entry built when track info is requested. The details dialog asserts it is
    // non-null, which holds because loadTrackInfo sets it before it starts loading details.
    var trackHistory by trackHistoryState
    // Set by loadTrackInfo when the current track title is blank. It is read into the top bar,
    // which then switches to the surfaceVariant background.
    val trackTitleBlankState = remember { mutableStateOf(false) }
    var showExtendedStreamInfo by remember { mutableStateOf(false) }
    // Because the remember has no keys, the parser is built once with the isWide value from the
    // first composition, and later changes to isWide do not rebuild it.
    val streamInfoParser = remember { StreamInfoParser(context, isWide) }
    // The check state is shared by the whole manager. The comparisons with station.stationuuid
    // below ignore any result that belongs to another station.
    val httpsCheckState by httpsManager.checkState.collectAsState()
	val autoSwitchHttps by httpsManager.autoSwitchHttps.collectAsState()

	// Yields null when the stored check is for a different station. For example, just after
	// switching from station A to station B, A's true result still in the manager shows as null
	// here, not true.
	val currentHttpsStatus = if (httpsCheckState.stationId == station.stationuuid) {
		httpsCheckState.isHttpsAvailable
	} else {
		null
	}

	// These three flags each require a matching stationId. A check finished for another station
	// leaves all of them false, so the button slot falls through to the empty Spacer.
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

	val isHttpUrl = remember(station.url) {
		station.url?.startsWith("http://", ignoreCase = true) == true && !isHttpsUrl
	}

	val shouldShowHttpsButton = isHttpsUrl || isHttpUrl // Показывать кнопку для HTTP и HTTPS
	// stringResource is a composable call, so every message is resolved here during composition
	// and is not looked up inside click lambdas.
	val msgSwitchedRedirect = stringResource(R.string.https_switched_redirect)
	val msgUnavailable = stringResource(R.string.https_unavailable)
	val msgConnectionError = stringResource(R.string.https_connection_error)
	val msgHttpsSwitched = stringResource(R.string.https_switched)

  	val trackInfoLoadingText = stringResource(R.string.track_info_loading)
	val trackInfoLoadingStreamText = stringResource(R.string.track_info_loading_stream)
	val trackInfoFailedText = stringResource(R.string.track_info_failed)
	LaunchedEffect(Unit) {
	}
	 // LaunchedEffect restarts whenever its key changes. The counter therefore goes up once on the
	 // first composition and again on every change of currentTrack.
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
				// Only plain HTTP stations are probed. The result comes back through
				// httpsManager.checkState, which feeds the flags above and the effect below.
				httpsManager.checkHttpsForStation(url, station.stationuuid)
			}
		}
	}
    // Следим за авто-переключением на HTTPS
	LaunchedEffect(httpsCheckState.isHttpsAvailable, autoSwitchHttps) {
		if (httpsCheckState.isHttpsAvailable == true && !autoSwitchHttps && httpsCheckState.stationId == station.stationuuid) {
			showHttpsSwitchDialog = true
		} else if (showHttpsSwitchDialog) {
			showHttpsSwitchDialog = false
		}
	}
    // These strings are resolved once per composition and passed down as plain Strings. Labels
    // used in Toasts and content descriptions therefore follow the current locale without each
    // callee calling stringResource.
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

    // Kept as a state object because the stats row reads longValue straight from it, so each tick
    // of the timer recomposes that text.
    val listeningTimeState = remember { mutableLongStateOf(0L) }
    var listeningSeconds by listeningTimeState
	// Mirrors listeningSeconds after each tick and reaches the body through rememberUpdatedState
	// as sessionState.
	var sessionSeconds by remember { mutableLongStateOf(0L) }
    var isTimerActive by remember { mutableStateOf(false) }
	var startTime by remember { mutableLongStateOf(0L) }
	val nextSwitchSeconds = timeUntilNextSwitch
	val isPlaying = state.isPlaying
	// Раз в секунду добавляем прошедшее время, пока идёт воспроизведение
    LaunchedEffect(isPlaying) {
	// Reads state.isPlaying, which equals the key at the moment the effect was launched.
	if (!state.isPlaying) {
		isTimerActive = false
		return@LaunchedEffect
	}
    isTimerActive = true
	// The start is taken from the wall clock, so the first tick measures real elapsed time and not
	// just the delay.
	startTime = System.currentTimeMillis()
	// The loop has no other exit than cancellation or isTimerActive turning false. Cancellation
	// comes from a key change or from the screen leaving composition.
	while (isTimerActive) {
	delay(1000)
	val currentTime = System.currentTimeMillis()
	// Integer division keeps whole seconds only. If the delay wakes 1003 ms after startTime, one
	// second is added and startTime moves to the current time, so the 3 ms are dropped. A late
	// wake at 2500 ms adds two seconds.
	val elapsedSeconds = (currentTime - startTime) / 1000
	// A wake before a full second has passed adds nothing and keeps the old startTime, so the time
	// is counted on the next tick.
	if (elapsedSeconds > 0) {
	listeningSeconds += elapsedSeconds
	sessionSeconds = listeningSeconds
	startTime = currentTime
	}
	}
		}
	// Keyed on the whole RadioStation value. switchToHttps builds a copy with a different URL,
	// which compares unequal under data-class equality. If the player then reports that copy as
	// current, the counters reset here as well.
	LaunchedEffect(station) {
	// Сбрасываем счетчики при смене станции
	listeningSeconds = 0L
	sessionSeconds = 0L
	}
			// The top bar and the body share adaptedSizes. The body gets paddingValues so its
			// content starts below the bar. Values wrapped in rememberUpdatedState reach the body
			// as State objects that always hold the latest value from this composition.
			Scaffold(
        topBar = {
			PlayerTopAppBar(
				isTrackTitleBlank = trackTitleBlankState.value,
				sizes = adaptedSizes,
				useRussianStrings = isWide,
				titleText = listening_message,
				playerManager = radioPlayerManager,
				navigationDescription = back_text,
				action = onOpenSettings,
				actionDescription = settings_text
				)
			},
	) { paddingValues ->
        PlayerScreenBody(
			sizes = adaptedSizes,
			showListeningCard = autoSwitchStations,
			listeningTime = nextSwitchSeconds,
			hideStationLists = isLandscape,
			playerManager = radioPlayerManager,
			isUnknown = isWide,
			compact = showHeader,
			viewModel = model,
			station = station,
			onOpenHistory = { invokeIfSet(onDismiss) },
			playerState = rememberUpdatedState(state),
			scope = scope,
			streamParser = streamInfoParser,
			context = context,
			source = trackInfoFailedText,
			showProtocol = shouldShowHttpsButton,
			isHttps = isHttpsUrl,
			trackInfoLoading = isTrackInfoLoadingState,
			trackTitleBlank = trackTitleBlankState,
			trackHistory = trackHistoryState,
			streamDetails = streamDetailsState,
			showTrackInfoDialog = showTrackInfoDialogState,
			favoriteAddedLabel = add_to_favorites,
			favoriteRemovedLabel = remove_from_favorites,
			favoriteOnLabel = remove_from_favorites_text,
			favoriteOffLabel = add_to_favorites_text,
			timerFontSize = titleFontSize,
			historyTitle = next_switch_text,
			historySubtitle = seconds_text,
			historyState = rememberUpdatedState(recentStationIds),
			sessionState = rememberUpdatedState(sessionSeconds),
			showLabelsState = remember { mutableStateOf(true) },
			showSuccessFab = isHttpsVerified,
			isFavorite = currentHttpsStatus,
			fabState = rememberUpdatedState(httpsCheckState),
			httpsManager = httpsManager,
			isLoading = isHttpsChecking,
			hasStream = isHttpUrl,
			isError = isHttpsCheckCompleted,
			successLabel = radiohttps,
			fallbackText = not_available,
			listeningTimeState = listeningTimeState,
			paddingValues = paddingValues
					)

    }

	// onConfirm wraps the current check state in a new State, so switchToHttps reads the value
	// captured when this composition ran. The state is then reset and the dialog closed, even when
	// httpsUrl was null and nothing was replayed.
	if (showHttpsSwitchDialog) {
		HttpsSwitchDialog(
			onConfirm = {
				switchToHttps(station, radioPlayerManager, httpsManager, context, isWide, mutableStateOf(httpsCheckState))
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
			useRussianStrings = isWide
		)
	}

	// The dialog stays open while the flag is true, and dismissing it clears the flag.
	if (showSelfSignedCertificateDialog) {
		SelfSignedCertificateDialog(
			onDismiss = { showSelfSignedCertificateDialog = false },
			isSelfSigned = isWide
		)
	}
	// The track-info dialog has two phases. A loading dialog shows while isTrackInfoLoading is
	// true, then StreamDetailsDialog shows once details have arrived. If the flag is set but
	// loading has ended without details, nothing is drawn.
	if (showTrackInfoDialog) {
		// Cancelling clears both flags. If the loader finishes later, it still stores the details,
		// but it does not reopen the dialog because loading is already false.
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
						// The spinner and the text are sized through adaptedSizes, so they scale
						// with the rest of the screen.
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
			// trackHistory!! depends on loadTrackInfo having set the history before it launched
			// the coroutine that sets streamDetails. Any other path that sets details without a
			// history would throw here.
			StreamDetailsDialog(
				trackHistory!!,
				streamDetails!!,
				{
					// Clearing details and history on close makes the next tap start in the
					// loading phase, and resets the extended view to collapsed.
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

/*
 * This file shows part of the top-level functions of the player screen. It holds small accessors and
 * setters for the screen's state, the HTTPS switch and track-info loading helpers, and the composable
 * that builds the player top app bar.
 *
 * Used here, declared further down: getPlayerState, setStreamDetails, setTrackHistory,
 * getHttpsCheckState, getAutoSwitch; declared above: StatusRow, BackButton, RowScope.SettingsAction.
 */

private fun isTrackInfoDialogShown(state: MutableState<Boolean>): Boolean = state.value

/**
 * Each setter writes into a state object owned by PlayerScreenContent, so every composable that
 * reads that object recomposes.
 */
private fun setTrackInfoDialogShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Unlike the fields in PlayerScreenContent, these readers take non-null state types.
 */
private fun readTrackInfoDetails(state: MutableState<StreamDetails>): StreamDetails = state.value

private fun isTrackInfoLoading(state: MutableState<Boolean>): Boolean = state.value

private fun setTrackInfoLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readTrackHistory(state: MutableState<TrackHistory>): TrackHistory = state.value

private fun isTrackTitleBlank(state: MutableState<Boolean>): Boolean = state.value

private fun setTrackTitleBlank(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isHttpsSwitchDialogShown(state: MutableState<Boolean>): Boolean = state.value

private fun setHttpsSwitchDialogShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isHttpsSwitchPending(state: MutableState<Boolean>): Boolean = state.value

private fun setHttpsSwitchPending(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSelectedTabIndex(state: MutableState<Int>): Int = state.value

private fun setSelectedTabIndex(state: MutableState<Int>, value: Int) {
    state.value = value
}

/**
 * Переключение на HTTPS версию станции
 */
private fun switchToHttps(
    station: RadioStation,
    playerManager: RadioPlayerManager,
    httpsManager: HttpsManager,
    context: Context,
    useRussianStrings: Boolean,
    httpsCheckState: State<HttpsManager.HttpsCheckState>
) {
    // With no HTTPS address in the check state, the function does nothing at all, with no replay,
    // no reset and no Toast.
    val httpsUrl = getHttpsCheckState(httpsCheckState).httpsUrl
    if (httpsUrl != null) {
        // Both url and url_resolved get the HTTPS address. Playback, and loadTrackInfo, which
        // prefers url_resolved, then both use it.
        val updatedStation = station.copy(
            url = httpsUrl,
            url_resolved = httpsUrl
        )
        playerManager.playStation(updatedStation)
        // The reset runs after playback has started, so the HTTP check result is cleared and the
        // dialog effect no longer sees isHttpsAvailable true for this station.
        httpsManager.resetCheckState()
        
        // useRussianStrings picks the fixed Russian message, and otherwise the string resource is
        // used.
        val message = if (useRussianStrings) "🔒 Переключено на HTTPS" else context.getString(R.string.https_switched)
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}

/**
 * Подтверждение переключения на HTTPS
 */
fun confirmHttpsSwitch(
    httpsManager: HttpsManager,
    showHttpsSwitchDialog: MutableState<Boolean>,
    autoSwitchHttps: State<Boolean>,
    station: RadioStation,
    playerManager: RadioPlayerManager,
    context: Context,
    useRussianStrings: Boolean,
    httpsCheckState: State<HttpsManager.HttpsCheckState>
) {
    // The dialog closes first and the auto-switch preference is saved before switching, so the
    // stored preference is in place before playStation runs.
    setHttpsSwitchDialogShown(showHttpsSwitchDialog, false)
    
    // Сохраняем настройку автоматического переключения
    httpsManager.setAutoSwitchHttps(getAutoSwitch(autoSwitchHttps))
    
    // Переключаемся на HTTPS
    switchToHttps(
        station = station,
        playerManager = playerManager,
        httpsManager = httpsManager,
        context = context,
        useRussianStrings = useRussianStrings,
        httpsCheckState = httpsCheckState
    )
}

/**
 * Отмена переключения на HTTPS
 */
fun dismissHttpsDialog(showHttpsSwitchDialog: MutableState<Boolean>) {
    // Closes the dialog only, and leaves both the check state and the auto-switch preference as
    // they are.
    setHttpsSwitchDialogShown(showHttpsSwitchDialog, false)
}

/**
 * Passes the value straight to the manager, which owns where the preference is kept.
 */
fun updateAutoSwitchHttps(httpsManager: HttpsManager, value: Boolean) {
    httpsManager.setAutoSwitchHttps(value)
}

private fun readFirstLongState(state: MutableLongState): Long = state.longValue

private fun readSecondLongState(state: MutableLongState): Long = state.longValue

private fun isSecondaryFlagSet(state: MutableState<Boolean>): Boolean = state.value

private fun setSecondaryFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readThirdLongState(state: MutableLongState): Long = state.longValue

/**
 * Загрузка информации о текущем треке и потоке
 */
private fun loadTrackInfo(
    station: RadioStation,
    scope: CoroutineScope,
    playerState: State<RadioPlayerState>,
    isLoadingTrackInfo: MutableState<Boolean>,
    trackTitleBlank: MutableState<Boolean>,
    trackHistory: MutableState<TrackHistory?>,
    streamInfoParser: StreamInfoParser,
    context: Context,
    useRussianStrings: Boolean,
    trackInfoFailedStr: String,
    trackInfoDetails: MutableState<StreamDetails?>,
    showTrackInfoDialog: MutableState<Boolean>
) {
    // The track title is read once, when the icon is tapped. A track change during loading does
    // not update the history entry.
    val currentTrack = getPlayerState(playerState).currentTrack
    // Falls back to url, and to an empty string when both URLs are null. The parser receives that
    // string as it is.
    val streamUrl = station.url_resolved ?: station.url.orEmpty()
    // Loading and visibility are set before any network work, so the loading dialog appears on the
    // same frame as the tap.
    setTrackInfoLoading(isLoadingTrackInfo, true)
    setTrackInfoDialogShown(showTrackInfoDialog, true)
    // This flag also colors the top bar, which turns to surfaceVariant while the title is blank.
    setTrackTitleBlank(trackTitleBlank, currentTrack.isBlank())
    // Без названия трека в историю пишется название станции
    val title = if (currentTrack.isBlank()) station.name else currentTrack
    // The history is set before the coroutine starts. That order is what makes the trackHistory!!
    // in the details dialog valid.
    setTrackHistory(
        trackHistory,
        TrackHistory(title, station.stationuuid, station.name, streamUrl, System.currentTimeMillis(), "", "")
    )
    // The scope comes from rememberCoroutineScope, so leaving the screen cancels a load that is
    // still running.
    scope.launch {
        try {
            val details = streamInfoParser.getStreamDetails(streamUrl)
            setStreamDetails(trackInfoDetails, details)
            // Kept open only when the load was not cancelled meanwhile, so the dialog shows this
            // stream's details. A failure closes it.
            if (isTrackInfoLoading(isLoadingTrackInfo)) setTrackInfoDialogShown(showTrackInfoDialog, true)
            setTrackInfoLoading(isLoadingTrackInfo, false)
        } catch (e: Exception) {
            // On failure, both the dialog and the loading flag are cleared, so neither dialog
            // phase is drawn, and the stored details are left unchanged.
            setTrackInfoDialogShown(showTrackInfoDialog, false)
            setTrackInfoLoading(isLoadingTrackInfo, false)
            Toast.makeText(
                context,
                if (useRussianStrings) "Не удалось загрузить информацию о потоке" else trackInfoFailedStr,
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}


/**
 * TopAppBar is experimental in Material3, hence the opt-in. The bar is 44 scaled dp high, and its
 * background changes with isTrackTitleBlank. The title, back button and settings action all
 * receive useRussianStrings to choose between fixed Russian text and the passed strings.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlayerTopAppBar(
    isTrackTitleBlank: Boolean,
    sizes: AdaptedSizes,
    useRussianStrings: Boolean,
    titleText: String,
    playerManager: RadioPlayerManager,
    navigationDescription: String,
    action: () -> Unit,
    actionDescription: String
) {
    // The actions lambda runs in a RowScope, the receiver of SettingsAction, so the action buttons
    // can use row modifiers.
    TopAppBar(
        title = { StatusRow(sizes, useRussianStrings, titleText) },
        modifier = Modifier
            .height(sizes.dp(44))
            .wrapContentHeight(),
        navigationIcon = {
            BackButton(
                playerManager,
                useRussianStrings,
                navigationDescription,
                sizes
            )
        },
        actions = {
            SettingsAction(
                action,
                useRussianStrings,
                actionDescription,
                sizes
            )
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor =
                if (isTrackTitleBlank) AppColors.surfaceVariant else MaterialTheme.colorScheme.surface
        )
    )
}

// ────────────────────────────────────────────────────────────────────────────────
// Верхняя панель: статус слушания + кнопки
// ────────────────────────────────────────────────────────────────────────────────

@Composable
private fun StatusRow(sizes: AdaptedSizes, isListening: Boolean, stationName: String) {
    // The row fills the bar width so the title can be cut off with an ellipsis instead of pushing
    // the icon out.
    Row(
        horizontalArrangement = Arrangement.spacedBy(sizes.dp(4)),
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth()
    ) {
        Image(
            painter = painterResource(id = R.drawable.ic_launcher),
            contentDescription = null,
            modifier = Modifier.size(sizes.dp(32))
        )
        // With isListening true, the fixed Russian phrase is shown. Otherwise the passed text is
        // shown in upper case, so "Radio One" becomes "RADIO ONE".
        Text(
            text = "Вы слушаете".takeIf { isListening } ?: stationName.uppercase(),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = sizes.sp(14),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

@Composable
private fun BackButton(manager: RadioPlayerManager, isListening: Boolean, stationName: String, sizes: AdaptedSizes) {
    // Back hides the player screen by writing a flag on the player manager. Playback itself is not
    // stopped.
    IconButton(onClick = { manager.setShowPlayerScreen(false) }) {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Назад".takeIf { isListening } ?: stationName,
            modifier = Modifier.size(sizes.dp(24)),
            tint = MaterialTheme.colorScheme.onSurface
        )
    }
}

@Composable
private fun RowScope.SettingsAction(onClick: () -> Unit, isListening: Boolean, stationName: String, sizes: AdaptedSizes) {
    // The RowScope receiver lets this action be used only inside the TopAppBar actions row.
    IconButton(onClick = { onClick() }) {
        Icon(
            imageVector = Icons.Default.Settings,
            contentDescription = "Настройки".takeIf { isListening } ?: stationName,
            modifier = Modifier.size(sizes.dp(24)),
            tint = MaterialTheme.colorScheme.onSurface
        )
    }
}

/**
 * Content of the player screen, laid out inside the scaffold padding.
 */
@Composable
fun PlayerScreenBody(
    sizes: AdaptedSizes,
    showListeningCard: Boolean,
    listeningTime: Long?,
    hideStationLists: Boolean,
    playerManager: RadioPlayerManager,
    isUnknown: Boolean,
    compact: Boolean,
    viewModel: MainViewModel,
    station: RadioStation,
    onOpenHistory: () -> Unit,
    playerState: State<RadioPlayerState>,
    scope: CoroutineScope,
    streamParser: StreamInfoParser,
    context: Context,
    source: String,
    showProtocol: Boolean,
    isHttps: Boolean,
    trackInfoLoading: MutableState<Boolean>,
    trackTitleBlank: MutableState<Boolean>,
    trackHistory: MutableState<TrackHistory?>,
    streamDetails: MutableState<StreamDetails?>,
    showTrackInfoDialog: MutableState<Boolean>,
    favoriteAddedLabel: String,
    favoriteRemovedLabel: String,
    favoriteOnLabel: String,
    favoriteOffLabel: String,
    timerFontSize: TextUnit,
    historyTitle: String,
    historySubtitle: String,
    historyState: State<List<RadioStation>>,
    sessionState: State<Long>,
    showLabelsState: MutableState<Boolean>,
    showSuccessFab: Boolean,
    isFavorite: Boolean?,
    fabState: State<HttpsManager.HttpsCheckState>,
    httpsManager: HttpsManager,
    isLoading: Boolean,
    hasStream: Boolean,
    isError: Boolean,
    successLabel: String,
    fallbackText: String,
    listeningTimeState: MutableLongState,
    paddingValues: PaddingValues,
) {
    // padding is applied before background, so the gradient from surface to AppColors.background
    // fills only the area below the top bar.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(paddingValues)
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        MaterialTheme.colorScheme.surface,
                        AppColors.background
                    )
                )
            )
    ) {
        // fillMaxSize gives the Column a bounded height, which the weighted Spacer further down
        // needs to push the controls to the bottom.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = sizes.dp(8), bottom = sizes.dp(16)),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(sizes.dp(8))
        ) {
            // ───────────────────────────────────────────────
            // 1. ВЕРХНЯЯ ЧАСТЬ — заголовок
            // ───────────────────────────────────────────────
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(sizes.dp(4))
            ) {
                // ── Название станции ──
                val currentTrack = playerState.value.currentTrack
                // This flag means that a track title exists, not that playback is running. A blank
                // title gives an 18 sp bold name, and any title gives 22 sp in normal weight.
                val isPlaying = currentTrack.isNotBlank()
                Text(
                    text = station.name,
                    color = MaterialTheme.colorScheme.onSurface,
                    // Если есть трек — название крупнее и обычного начертания, иначе жирное
                    fontSize = sizes.sp(if (isPlaying) 22 else 18),
                    fontWeight = if (isPlaying) FontWeight.Normal else FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    lineHeight = sizes.sp(18),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }

            // ── Иконка станции + waveform ──
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(sizes.dp(12)),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Иконка станции + HTTPS
                Column(
                    modifier = Modifier.width(sizes.dp(60)),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(sizes.dp(4))
                ) {
                    // A non-blank favicon gets a white tile with the image loaded by Coil. A null
                    // or blank one gets a primary gradient with a radio icon.
                    val favicon = station.favicon
                    Box(
                        modifier = Modifier
                            .size(sizes.dp(60))
                            .clip(RoundedCornerShape(sizes.dp(4)))
                            .clickable {
                                // Tapping the station icon loads the stream's track info through
                                // reloadTrackInfo. That call receives the loading, title, history,
                                // details and dialog states so it can update them.
                                reloadTrackInfo(station, scope, playerState, trackInfoLoading, trackTitleBlank, trackHistory, streamParser, context, isUnknown, source, streamDetails, showTrackInfoDialog)
                            }
                            .then(if (!favicon.isNullOrBlank()) {
                                Modifier.background(Color.White)
                            } else {
                                Modifier.background(Brush.horizontalGradient(listOf(AppColors.primary, AppColors.primaryDark)))
                            }),
                        contentAlignment = Alignment.Center
                    ) {
                        // Загрузка favicon через Coil
                        if (!favicon.isNullOrBlank()) {
                            // crossfade fades the image in once loaded, and Crop fills the
                            // circular clip without leaving gaps.
                            AsyncImage(
                                model = ImageRequest.Builder(LocalContext.current)
                                    .data(favicon)
                                    .crossfade(true)
                                    .build(),
                                contentDescription = station.name,
                                modifier = Modifier
                                    .fillMaxSize()
                                    .clip(CircleShape),
                                contentScale = ContentScale.Crop
                            )
                        } else {
                            Icon(
                                imageVector = Icons.Filled.Radio,
                                contentDescription = null,
                                modifier = Modifier.size(sizes.dp(32)),
                                tint = Color.White
                            )
                        }
                    }

                    // HTTPS badge
                    if (showProtocol) {
                        // The badge color follows isHttps: success tint at 15 % alpha for HTTPS,
                        // warning tint for HTTP.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(sizes.dp(4)))
                                .background(
                                    if (isHttps) AppColors.success.copy(alpha = 0.15f)
                                    else AppColors.warning.copy(alpha = 0.15f)
                                )
                                .padding(horizontal = sizes.dp(4), vertical = sizes.dp(2)),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                imageVector = if (isHttps) Icons.Filled.Lock else Icons.Filled.LockOpen,
                                contentDescription = if (isHttps) "HTTPS" else "HTTP",
                                modifier = Modifier.size(sizes.dp(12)),
                                tint = if (isHttps) AppColors.success else AppColors.warning
                            )
                            Spacer(modifier = Modifier.width(sizes.dp(2)))
                            Text(
                                text = if (isHttps) "HTTPS" else "HTTP",
                                color = if (isHttps) AppColors.success else AppColors.warning,
                                fontSize = sizes.sp(8),
                                fontWeight = FontWeight.Medium,
                                lineHeight = sizes.sp(8)
                            )
                        }
                    } else {
                        // With no known protocol, a 24 dp spacer takes the badge's place under the
                        // icon.
                        Spacer(modifier = Modifier.height(sizes.dp(24)))
                    }
                }

                // Waveform высотой 80dp
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(sizes.dp(80)),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The waveform animates from isPlaying and shows its loading look while the
                    // player reports buffering.
                    RealAudioWaveform(
                        isPlaying = playerState.value.isPlaying,
                        modifier = Modifier.fillMaxSize(),
                        isLoading = playerState.value.isBuffering
                    )

                    // ── Кнопка избранного поверх waveform ──
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(sizes.dp(0)),
                        contentAlignment = Alignment.TopEnd
                    ) {
                        // Favorite status is worked out on each recomposition by matching
                        // stationuuid against the player's favorites. The icon and the toggle
                        // therefore switch as soon as the manager emits the changed list.
                        val isFav = playerState.value.favorites.any { it.stationuuid == station.stationuuid }
                        IconButton(
                            onClick = {
                                toggleFavorite(isFav, playerManager, station, context, isUnknown, addedText = favoriteAddedLabel, removedText = favoriteRemovedLabel)
                            },
                            modifier = Modifier
                                .size(sizes.dp(36))
                                .background(
                                    AppColors.surface.copy(alpha = 0.7f),
                                    CircleShape
                                )
                        ) {
                            FavoriteButtonIcon(isFav, isUnknown, removedText = favoriteOnLabel, addedText = favoriteOffLabel, sizes = sizes)
                        }
                    }

                }
            }

            // ───────────────────────────────────────────────
            // 2. Карточка времени прослушивания
            // ───────────────────────────────────────────────
            if (showListeningCard && listeningTime != null) {
                // Shown only when auto-switch is enabled and the manager has a countdown value. A
                // null countdown hides the card even with the setting on.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = sizes.dp(8)),
                    shape = RoundedCornerShape(sizes.dp(16)),
                    colors = CardDefaults.cardColors(
                        containerColor = AppColors.primary.copy(alpha = 0.15f)
                    )
                ) {
                    // The timer row gets the remaining seconds, which are already known to be
                    // non-null here, together with the font size and the labels.
                    TimerInfoRow(sizes = sizes, fontSize = timerFontSize, isRussian = isUnknown, timerLabel = historyTitle, remainingSeconds = listeningTime, secondsLabel = historySubtitle)
                }
            }

            // ───────────────────────────────────────────────
            // 2b. Списки истории/избранного
            // ───────────────────────────────────────────────
            if (!hideStationLists) {
                // The lists are hidden in landscape. Recent stations come from the view model, and
                // favorites and the current station come from the player state.
                val historyStations = historyState.value
                val favorites = playerState.value.favorites
                val currentStation = playerState.value.currentStation
                val sessionSeconds = sessionState.value
                // The height is capped at 400 scaled dp in compact mode and at 200 otherwise, so
                // the lists cannot push the controls off screen.
                StationListsPanel(
                    radioPlayerManager = playerManager,
                    recent = historyStations,
                    favoritesList = favorites,
                    currentStation = currentStation,
                    isLandscapeLayout = false,
                    showToggleButton = true,
                    showHint = isUnknown,
                    showClearButton = compact,
                    showLabels = showLabelsState.value,
                    onShowLabelsChange = { showLabelsState.value = it },
                    onClearRecentStations = { clearRecentStations(viewModel) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = sizes.dp(if (compact) 400 else 200))
                )
            }

            // ───────────────────────────────────────────────
            // 3. История треков станции
            // ───────────────────────────────────────────────
            if (playerManager.playlistManager.getStationHistory(station.stationuuid).size > 0) {
                // The history is queried on every recomposition, and the section appears only when
                // this station has at least one recorded track.
                TrackHistorySectionWrapper(
                    playerManager = playerManager,
                    source = "PlayerScreenContent",
                    isUnknown = isUnknown,
                    onOpenHistory = { onOpenHistory() },
                    currentTrack = playerState.value.currentTrack
                )
            }

            // Прижимает кнопки управления к низу
            Spacer(Modifier.weight(1f))

            // ── Кнопки управления — HTTPS / Play·Pause / Stop ──
            Row(
                horizontalArrangement = Arrangement.spacedBy(sizes.dp(20)),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Левый слот фиксированного размера 64dp, чтобы центральная кнопка не смещалась
                Box(
                    modifier = Modifier.size(sizes.dp(64)),
                    contentAlignment = Alignment.Center
                ) {
                    when {
                        // HTTPS доступен — кнопка успеха
                        showSuccessFab && isFavorite == true -> {
                            // The button sits in the same 64 dp slot as the other branches, so the
                            // play button does not move between states.
                            FloatingActionButton(
                                onClick = {
                                    onSwitchToHttpsClick(
                                        station,
                                        playerManager,
                                        httpsManager,
                                        context,
                                        isUnknown,
                                        fabState
                                    )
                                },
                                modifier = Modifier.size(sizes.dp(64)),
                                shape = CircleShape,
                                containerColor = AppColors.success
                            ) {
                                HttpsSwitchIcon(isUnknown, successLabel, sizes)
                            }
                        }
                        // Идёт проверка HTTPS — скелетон
                        isLoading && hasStream -> {
                            // The skeleton receives a 3000 ms timeout value.
                            HttpsButtonSkeleton(timeoutMs = 3000)
                        }
                        // HTTPS недоступен — приглушённый значок HTTP
                        isError && isFavorite == false && hasStream -> {
                            Box(
                                modifier = Modifier.size(sizes.dp(64)),
                                contentAlignment = Alignment.Center
                            ) {
                                Icon(
                                    imageVector = Icons.Filled.LockOpen,
                                    contentDescription = "HTTP",
                                    modifier = Modifier.size(sizes.dp(36)),
                                    tint = AppColors.warning.copy(alpha = 0.5f)
                                )
                            }
                        }
                        // Иначе пустое место того же размера
                        else -> {
                            // An empty slot of the same size keeps the row symmetric around the
                            // play button.
                            Spacer(modifier = Modifier.size(sizes.dp(64)))
                        }
                    }
                }

                // Центральная кнопка Play/Pause

                FloatingActionButton(
                    onClick = { togglePlayback(playerManager) },
                        modifier = Modifier.size(sizes.dp(if (compact) 72 else 80)),
                        shape = androidx.compose.foundation.shape.CircleShape,
                    containerColor = AppColors.primary
                ) {
                    // The icon reads isPlaying from the player state, so it shows Pause while
                    // playing and PlayArrow otherwise, at 36 dp when compact and 40 dp otherwise.
                    PlayPauseIcon(compact, sizes, playerState)
                }

                // Правая кнопка
                androidx.compose.material3.FloatingActionButton(
                    onClick = { stopPlayback(playerManager) },
                    modifier = Modifier.size(sizes.dp(64)),
                    shape = androidx.compose.foundation.shape.CircleShape,
                    containerColor = AppColors.error.copy(alpha = 0.15f)
                ) {
                    // The right button is always shown, whatever the HTTPS state, and it calls
                    // stopPlayback.
                    StopIcon(sizes)
                }
}

            // ── Полоса статистики (время · протокол · loaded · bitrate · codec) ──
            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Время прослушивания
                Text(
                    text = formatListeningTime(listeningTimeState.longValue),
                    color = AppColors.primary,
                    fontSize = sizes.sp(12),
                    fontWeight = FontWeight.Medium
                )
                // Separator dots sit between the statistics, which are spread evenly across the
                // width.
                Text("•", color = AppColors.onSurfaceVariant, fontSize = sizes.sp(10))
                // Протокол HTTPS/HTTP
                if (showProtocol) {
                    // The stats row repeats the badge's protocol choice with a larger icon and
                    // text.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(sizes.dp(4)),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = if (isHttps) Icons.Default.Lock else Icons.Default.LockOpen,
                            contentDescription = if (isHttps) "HTTPS" else "HTTP",
                            modifier = Modifier.size(sizes.dp(14)),
                            tint = if (isHttps) AppColors.success else AppColors.warning
                        )
                        Text(
                            text = if (isHttps) "HTTPS" else "HTTP",
                            color = if (isHttps) AppColors.success else AppColors.warning,
                            fontSize = sizes.sp(12),
                            fontWeight = FontWeight.Medium
                        )
                    }
                } else {
                    // isUnknown selects a fixed Russian abbreviation, and otherwise the passed
                    // fallback string is used. The same rule applies to bitrate and codec.
                    Text(
                        text = if (isUnknown) "Н/Д" else fallbackText,
                        color = AppColors.onSurfaceVariant,
                        fontSize = sizes.sp(12)
                    )
                }
                Text("•", color = AppColors.onSurfaceVariant, fontSize = sizes.sp(10))
                // Загружено байт
                Text(
                    text = formatBytes(playerState.value.loadedBytes),
                    color = AppColors.onSurfaceVariant,
                    fontSize = sizes.sp(12)
                )
                Text("•", color = AppColors.onSurfaceVariant, fontSize = sizes.sp(10))
                // Битрейт станции
                Text(
                    text = station.bitrate?.takeIf { it > 0 }?.let { "$it kbps" }
                        ?: if (isUnknown) "Н/Д" else fallbackText,
                    color = AppColors.onSurfaceVariant,
                    fontSize = sizes.sp(12)
                )
                Text("•", color = AppColors.onSurfaceVariant, fontSize = sizes.sp(10))
                // Кодек — часть после последнего `/` в верхнем регистре
                Text(
                    text = station.codec?.let { it.split("/").lastOrNull()?.uppercase() }
                        ?: if (isUnknown) "Н/Д" else fallbackText,
                    color = AppColors.onSurfaceVariant,
                    fontSize = sizes.sp(12)
                )
                }

            // This spacer leaves a gap below the stats row at the bottom of the column.
            Spacer(modifier = Modifier.height(sizes.dp(20)))
        }
    }
}

// Reloads the stream's track info for the current station.
private fun reloadTrackInfo(
    station: RadioStation,
    scope: CoroutineScope,
    playerState: State<RadioPlayerState>,
    trackInfo: MutableState<Boolean>,
    isLoadingTrack: MutableState<Boolean>,
    trackInfoError: MutableState<TrackHistory?>,
    streamInfoParser: StreamInfoParser,
    context: Context,
    isRussian: Boolean,
    noInfoText: String,
    lastTrackTitle: MutableState<StreamDetails?>,
    lastTrackUpdate: MutableState<Boolean>
) {
    // Arguments are passed by position in loadTrackInfo's order. Three of them are
    // MutableState<Boolean> and two are nullable states, so swapping any pair would still compile
    // and would write the wrong state.
    loadTrackInfo(
        station,
        scope,
        playerState,
        trackInfo,
        isLoadingTrack,
        trackInfoError,
        streamInfoParser,
        context,
        isRussian,
        noInfoText,
        lastTrackTitle,
        lastTrackUpdate
    )
}

// Adds the station to favorites or removes it, then confirms with a toast.
private fun toggleFavorite(
    isFavorite: Boolean,
    radioPlayerManager: RadioPlayerManager,
    station: RadioStation,
    context: Context,
    isRussian: Boolean,
    removedText: String,
    addedText: String
) {
    // The caller passes the favorite status computed at composition time. The branch therefore
    // follows what the icon showed when it was tapped.
    if (isFavorite) {
        radioPlayerManager.removeFromFavorites(station.stationuuid)
        Toast.makeText(
            context,
            if (isRussian) "✅ Удалено из избранного" else removedText,
            Toast.LENGTH_SHORT
        ).show()
    } else {
        radioPlayerManager.addToFavorites(station)
        Toast.makeText(
            context,
            if (isRussian) "✅ Добавлено в избранное" else addedText,
            Toast.LENGTH_SHORT
        ).show()
    }
}

@Composable
private fun FavoriteButtonIcon(
    isFavorite: Boolean,
    isRussian: Boolean,
    removedText: String,
    addedText: String,
    sizes: AdaptedSizes
) {
    // The description follows the current status: a favorite station gets the removed wording and
    // any other station the added wording.
    val contentDescription = if (isFavorite) {
        if (isRussian) "Удалено из избранного" else removedText
    } else {
        if (isRussian) "Добавлено в избранное" else addedText
    }
    Icon(
        imageVector = if (isFavorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
        contentDescription = contentDescription,
        modifier = Modifier.size(sizes.dp(20)),
        tint = AppColors.error
    )
}

// Countdown row: seconds below a minute, m:ss below an hour, h:mm above.
@Composable
private fun ColumnScope.TimerInfoRow(
    sizes: AdaptedSizes,
    fontSize: TextUnit,
    isRussian: Boolean,
    timerLabel: String,
    remainingSeconds: Long,
    secondsLabel: String
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = sizes.dp(16), vertical = sizes.dp(12)),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = Icons.Default.AccessTime,
            contentDescription = null,
            modifier = Modifier.size(sizes.dp(24)),
            tint = AppColors.primary
        )
        Spacer(modifier = Modifier.width(sizes.dp(12)))
        val text = StringBuilder()
        text.append(if (isRussian) "След. станция: " else "$timerLabel ")
        // For example, 5 gives "05" plus the seconds label, 75 gives "1:15", 65 gives "1:05", and
        // 3725 gives "1:02" as hours and minutes, with the seconds dropped.
        if (remainingSeconds < 60L) {
            val unit = if (isRussian) "сек" else secondsLabel
            if (remainingSeconds < 10L) {
                text.append("0$remainingSeconds $unit")
            } else {
                text.append("$remainingSeconds $unit")
            }
        } else if (remainingSeconds < 3600L) {
            // The minutes come from whole division and the seconds from the remainder, and a
            // leading zero is added below 10 seconds.
            val minutes = remainingSeconds / 60L
            val seconds = remainingSeconds % 60L
            if (seconds < 10L) {
                text.append("$minutes:0$seconds")
            } else {
                text.append("$minutes:$seconds")
            }
        } else {
            val hours = remainingSeconds / 3600L
            // The remainder after whole hours, divided by 60, gives the minutes, so 7260 gives
            // "2:01".
            val minutes = remainingSeconds % 3600L / 60L
            if (minutes < 10L) {
                text.append("$hours:0$minutes")
            } else {
                text.append("$hours:$minutes")
            }
        }
        Text(
            text = text.toString(),
            color = AppColors.primary,
            fontSize = fontSize,
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * Clearing recent stations goes through the view model, which owns the list collected as
 * recentStationIds.
 */
private fun clearRecentStations(viewModel: MainViewModel) {
    viewModel.clearRecentStations()
}

/**
 * A null callback is skipped, so the history action does nothing when PlayerScreenContent got no
 * onDismiss.
 */
private fun invokeIfSet(callback: (() -> Unit)?) {
    callback?.invoke()
}

private fun onSwitchToHttpsClick(
    station: RadioStation,
    radioPlayerManager: RadioPlayerManager,
    httpsManager: HttpsManager,
    context: Context,
    isRussian: Boolean,
    httpsState: State<HttpsManager.HttpsCheckState>
) {
    // Reads the HTTPS address from the passed State when clicked. A null address therefore makes
    // the click do nothing.
    switchToHttps(station, radioPlayerManager, httpsManager, context, isRussian, httpsState)
}

@Composable
private fun HttpsSwitchIcon(
    isRussian: Boolean,
    switchText: String,
    sizes: AdaptedSizes
) {
    // White on the success-colored button. isRussian picks the fixed description, and otherwise
    // the passed switch label is used.
    Icon(
        imageVector = Icons.Default.Lock,
        contentDescription = if (isRussian) "🔒 Переключить на HTTPS" else switchText,
        modifier = Modifier.size(sizes.dp(32)),
        tint = Color.White
    )
}

/**
 * A single call toggles between play and pause, and the player manager decides which one applies
 * from its own state.
 */
private fun togglePlayback(radioPlayerManager: RadioPlayerManager) {
    radioPlayerManager.togglePlayPause()
}

@Composable
private fun PlayPauseIcon(
    isFolded: Boolean,
    sizes: AdaptedSizes,
    playerState: State<RadioPlayerState>
) {
    // The icon is sized from isFolded: 36 dp when folded and 40 dp otherwise.
    Icon(
        imageVector = if (playerState.value.isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
        contentDescription = null,
        modifier = Modifier.size(sizes.dp(if (isFolded) 36 else 40)),
        tint = Color.White
    )
}

/**
 * Stops playback through the manager, and the player screen stays open.
 */
private fun stopPlayback(radioPlayerManager: RadioPlayerManager) {
    radioPlayerManager.stop()
}

@Composable
private fun StopIcon(sizes: AdaptedSizes) {
    // The error color matches the button's tinted container.
    val stopIcon = Icons.Default.Stop
    val errorColor = AppColors.error
    Icon(imageVector = stopIcon, contentDescription = null, modifier = Modifier.size(sizes.dp(30)), tint = errorColor)
}



@Composable
private fun LoadingText(isLoading: Boolean, text: String, sizes: AdaptedSizes) {
    // While loading, the fixed Russian text is shown, and otherwise the passed text.
    Text(
        text = if (isLoading) "Загрузка информации..." else text,
        color = Color.White,
        fontSize = sizes.sp(18)
    )
}

@Composable
private fun LoadingContent(sizes: AdaptedSizes, isLoading: Boolean, text: String) {
    // The spinner sits above the message. While loading, a fixed Russian message replaces the
    // passed text.
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.spacedBy(sizes.dp(8)),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        val primary = AppColors.primary
        CircularProgressIndicator(
            modifier = Modifier.size(sizes.dp(40)),
            color = primary,
            strokeWidth = sizes.dp(3)
        )
        Text(
            text = if (isLoading) "Получение информации о потоке..." else text,
            color = AppColors.onSurfaceVariant,
            fontSize = sizes.sp(14)
        )
    }
}

@Composable
private fun CancelButton(
    showSecondaryInfo: MutableState<Boolean>,
    showTechnicalDetails: MutableState<Boolean>,
    isLoading: Boolean,
    text: String,
    sizes: AdaptedSizes
) {
    // Because the remember has no keys, the lambda keeps the state objects from the first
    // composition, so later different objects are not used.
    val onClick = remember { { onCancel(showSecondaryInfo, showTechnicalDetails) } }
    TextButton(onClick = onClick) {
        CancelButtonContent(isLoading, text, sizes)
    }
}

@Composable
private fun CancelButtonContent(isLoading: Boolean, text: String, sizes: AdaptedSizes) {
    Text(
        if (isLoading) "Отмена" else text,
        color = AppColors.primary,
        fontSize = sizes.sp(14)
    )
}

/**
 * Closing the dialog and ending loading together is what stops a later result from reopening the
 * dialog in loadTrackInfo.
 */
private fun onCancel(
    showSecondaryInfo: MutableState<Boolean>,
    showTechnicalDetails: MutableState<Boolean>
) {
    setTrackInfoDialogShown(showSecondaryInfo,false)
    setTrackInfoLoading(showTechnicalDetails,false)
}

/**
 * Same two writes as onCancel: the dialog is hidden and loading is marked finished.
 */
private fun closeDetails(
    showSecondaryInfo: MutableState<Boolean>,
    showTechnicalDetails: MutableState<Boolean>
) {
    setTrackInfoDialogShown(showSecondaryInfo,false)
    setTrackInfoLoading(showTechnicalDetails,false)
}

/**
 * Resets the dialog, details, history and the given flag together, so the next request starts with
 * no old data.
 */
private fun resetAll(
    showSecondaryInfo: MutableState<Boolean>,
    streamDetails: MutableState<StreamDetails?>,
    trackHistory: MutableState<TrackHistory?>,
    autoCheckHttps: MutableState<Boolean>
) {
    setTrackInfoDialogShown(showSecondaryInfo,false)
    setStreamDetails(streamDetails, null)
    setTrackHistory(trackHistory, null)
    setSecondaryFlag(autoCheckHttps,false)
}


/**
 * These getters unwrap State values, so callers read the value current at call time.
 */
private fun getPlayerState(uiState: State<RadioPlayerState>) = uiState.value

private fun getStations(allStations: State<List<RadioStation>>) = allStations.value

private fun getElapsed(elapsedTime: State<Long>) = elapsedTime.value

private fun setStreamDetails(streamDetails: MutableState<StreamDetails?>, v: StreamDetails?) {
    streamDetails.value = v
}

private fun setTrackHistory(trackHistory: MutableState<TrackHistory?>, v: TrackHistory?) {
    trackHistory.value = v
}

private fun getHttpsCheckState(httpsCheckState: State<HttpsManager.HttpsCheckState>) = httpsCheckState.value

private fun getAutoSwitch(autoSwitchHttp: State<Boolean>) = autoSwitchHttp.value

/**
 * Each setter writes longValue, so composables reading the target recompose.
 */
private fun setElapsedA(elapsedTimeTarget: MutableLongState, v: Long) { elapsedTimeTarget.longValue = v }
private fun setElapsedB(elapsedTimeTarget: MutableLongState, v: Long) { elapsedTimeTarget.longValue = v }
private fun setElapsedC(elapsedTimeTarget: MutableLongState, v: Long) { elapsedTimeTarget.longValue = v }

/**
 * Same order as confirmHttpsSwitch: close the dialog, save the auto-switch value, then switch.
 */
private fun onHttpsEnabled(
    httpsManager: HttpsManager,
    showDialog: MutableState<Boolean>,
    autoSwitch: State<Boolean>,
    station: RadioStation,
    radioManager: RadioPlayerManager,
    context: Context,
    isEnglish: Boolean,
    httpsCheckState: State<HttpsManager.HttpsCheckState>
) {
    setHttpsSwitchDialogShown(showDialog, false)
    httpsManager.setAutoSwitchHttps(getAutoSwitch(autoSwitch))
    switchToHttps(station, radioManager, httpsManager, context, isEnglish, httpsCheckState)
}

/**
 * Passes the value straight to the manager.
 */
private fun setAutoSwitch(httpsManager: HttpsManager, value: Boolean) {
    httpsManager.setAutoSwitchHttps(value)
}

/**
 * Clears the given flag through setHttpsSwitchPending.
 */
private fun dismissHttpsCheck(httpsCheckDialog: MutableState<Boolean>) {
    setHttpsSwitchPending(httpsCheckDialog, false)
}
