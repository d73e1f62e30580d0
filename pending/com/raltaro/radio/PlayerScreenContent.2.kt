package com.raltaro.radio

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

import com.raltaro.radio.data.RadioStation

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/*
 * This file shows part of the top-level functions of the player screen. It holds small accessors and
 * setters for the screen's state, the HTTPS switch and track-info loading helpers, and the composable
 * that builds the player top app bar.
 *
 * Used here, declared in other parts:
 * private fun readPlayerState(state: State<RadioPlayerState>): RadioPlayerState
 * private fun setTrackInfoDetails(state: MutableState<StreamDetails>, details: StreamDetails)
 * private fun setTrackHistory(state: MutableState<TrackHistory>, history: TrackHistory)
 * private fun readHttpsCheckState(state: State<HttpsManager.HttpsCheckState>): HttpsManager.HttpsCheckState
 * private fun readAutoSwitchHttps(state: State<Boolean>): Boolean
 * @Composable fun TopAppBarTitle(sizes: AdaptedSizes, useRussianStrings: Boolean, titleText: String)
 * @Composable fun TopAppBarNavigationIcon(playerManager: RadioPlayerManager, useRussianStrings: Boolean, navigationDescription: String, sizes: AdaptedSizes)
 * @Composable fun TopAppBarActions(onAction: () -> Unit, useRussianStrings: Boolean, actionDescription: String, sizes: AdaptedSizes, topAppBarScope: RowScope)
 */

private fun isTrackInfoDialogShown(state: MutableState<Boolean>): Boolean = state.value

private fun setTrackInfoDialogShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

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
    // With no HTTPS URL this does nothing: no restart, no state reset and no toast. The dialog is
    // still closed by the caller.
    val httpsUrl = readHttpsCheckState(httpsCheckState).httpsUrl
    if (httpsUrl != null) {
        // Both fields get the HTTPS address because url_resolved is read in preference to url.
        // Leaving the old url_resolved would keep the stream on the previous address. All other
        // station fields are copied unchanged.
        val updatedStation = station.copy(
            url = httpsUrl,
            url_resolved = httpsUrl
        )
        playerManager.playStation(updatedStation)
        // Resets only after the URL has been read and playback restarted, so the reset cannot
        // clear the value being used.
        httpsManager.resetCheckState()
        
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
    // The dialog closes and the auto-switch choice is saved before the switch is tried. Both still
    // happen when no HTTPS URL is available.
    setHttpsSwitchDialogShown(showHttpsSwitchDialog, false)
    
    // Сохраняем настройку автоматического переключения
    httpsManager.autoSwitchHttps = readAutoSwitchHttps(autoSwitchHttps)
    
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
    setHttpsSwitchDialogShown(showHttpsSwitchDialog, false)
}

fun updateAutoSwitchHttps(httpsManager: HttpsManager, value: Boolean) {
    httpsManager.autoSwitchHttps = value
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
    trackHistory: MutableState<TrackHistory>,
    streamInfoParser: StreamInfoParser,
    context: Context,
    useRussianStrings: Boolean,
    trackInfoFailedStr: String,
    trackInfoDetails: MutableState<StreamDetails>,
    showTrackInfoDialog: MutableState<Boolean>
) {
    val currentTrack = readPlayerState(playerState).currentTrack
    // The resolved URL is used when present. Otherwise the raw station URL is used.
    val streamUrl = station.url_resolved ?: station.url
    setTrackInfoLoading(isLoadingTrackInfo, true)
    // This flag also sets the top bar colour, surfaceVariant when blank. It is set before the
    // request, so the bar reflects the current track at once.
    setTrackTitleBlank(trackTitleBlank, currentTrack.isBlank())
    // Без названия трека в историю пишется название станции
    val title = if (currentTrack.isBlank()) station.name else currentTrack
    // The history entry is written before the network call, so it is kept even when the fetch
    // fails. Its timestamp is the request time, and the last two fields are always empty here.
    setTrackHistory(
        trackHistory,
        TrackHistory(title, station.stationuuid, station.name, streamUrl, System.currentTimeMillis(), "", "")
    )
    // The loading flag was set above and is cleared on both the success and failure paths, so it
    // cannot stay on after one call.
    scope.launch {
        try {
            val details = streamInfoParser.getStreamDetails(streamUrl)
            setTrackInfoDetails(trackInfoDetails, details)
            setTrackInfoLoading(isLoadingTrackInfo, false)
            // Opened only after the details are stored, so the dialog shows this stream's details.
            // A failure never opens it.
            setTrackInfoDialogShown(showTrackInfoDialog, true)
        } catch (e: Exception) {
            setTrackInfoLoading(isLoadingTrackInfo, false)
            Toast.makeText(
                context,
                if (useRussianStrings) "Не удалось загрузить информацию о потоке" else trackInfoFailedStr,
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}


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
    // The actions lambda runs in a RowScope. It passes itself as this so the action buttons can
    // use row modifiers.
    TopAppBar(
        title = { TopAppBarTitle(sizes, useRussianStrings, titleText) },
        modifier = Modifier
            .height(sizes.dp(44))
            .wrapContentHeight(),
        navigationIcon = {
            TopAppBarNavigationIcon(
                playerManager,
                useRussianStrings,
                navigationDescription,
                sizes
            )
        },
        actions = {
            TopAppBarActions(
                action,
                useRussianStrings,
                actionDescription,
                sizes,
                this
            )
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor =
                if (isTrackTitleBlank) AppColors.surfaceVariant else MaterialTheme.colorScheme.surface
        )
    )
}
