package com.raltaro.radio

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.raltaro.radio.data.RadioStation

@Composable
private fun StopIcon(sizes: AdaptedSizes) {
    val stopIcon = Icons.Default.Stop
    val errorColor = AppColors.error
    // A null contentDescription makes accessibility services skip the icon; its size is 30 scaled
    // through sizes.dp.
    Icon(imageVector = stopIcon, contentDescription = null, modifier = Modifier.size(sizes.dp(30)), tint = errorColor)
}



@Composable
private fun LoadingText(isLoading: Boolean, text: String, sizes: AdaptedSizes) {
    // While loading, the fixed loading string replaces the given text, so text shows only once
    // loading ends.
    Text(
        text = if (isLoading) "Загрузка информации..." else text,
        color = Color.White,
        fontSize = sizes.sp(18)
    )
}

@Composable
private fun LoadingContent(sizes: AdaptedSizes, isLoading: Boolean, text: String) {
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
        // The spinner always shows here; only the caption below it swaps between the fixed string
        // and text.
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
    // Remember has no keys, so this lambda keeps the two state holders from the first composition;
    // callers must pass the same holders on every recomposition.
    val onClick = remember { { onCancel(showSecondaryInfo, showTechnicalDetails) } }
    TextButton(onClick = onClick) {
        CancelButtonContent(isLoading, text, sizes)
    }
}

@Composable
private fun CancelButtonContent(isLoading: Boolean, text: String, sizes: AdaptedSizes) {
    // The label is the fixed cancel word while loading and the given text otherwise.
    Text(
        if (isLoading) "Отмена" else text,
        color = AppColors.primary,
        fontSize = sizes.sp(14)
    )
}

private fun onCancel(
    showSecondaryInfo: MutableState<Boolean>,
    showTechnicalDetails: MutableState<Boolean>
) {
    setFlag7(showSecondaryInfo,false)
    setFlag13(showTechnicalDetails,false)
}

private fun closeDetails(
    showSecondaryInfo: MutableState<Boolean>,
    showTechnicalDetails: MutableState<Boolean>
) {
    setFlag7(showSecondaryInfo,false)
    setFlag13(showTechnicalDetails,false)
}

/**
 * Only the secondary-info flag is reset here; showTechnicalDetails is left as it is, while stream
 * details and track history go back to null.
 */
private fun resetAll(
    showSecondaryInfo: MutableState<Boolean>,
    streamDetails: MutableState<StreamDetails?>,
    trackHistory: MutableState<TrackHistory?>,
    autoCheckHttps: MutableState<Boolean>
) {
    setFlag7(showSecondaryInfo,false)
    setStreamDetails(streamDetails, null)
    setTrackHistory(trackHistory, null)
    setFlag19(autoCheckHttps,false)
}


/**
 * Reading value inside a composable makes that scope recompose when the state changes.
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
 * All three setters write the same longValue.
 */
private fun setElapsedA(elapsedTimeTarget: MutableLongState, v: Long) { elapsedTimeTarget.longValue = v }
private fun setElapsedB(elapsedTimeTarget: MutableLongState, v: Long) { elapsedTimeTarget.longValue = v }
private fun setElapsedC(elapsedTimeTarget: MutableLongState, v: Long) { elapsedTimeTarget.longValue = v }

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
    // The dialog is closed and the auto-switch choice is passed to httpsManager before the switch
    // starts.
    setFlag25(showDialog, false)
    httpsManager.setAutoSwitchHttps(getAutoSwitch(autoSwitch))
    switchToHttps(station, radioManager, httpsManager, context, isEnglish, httpsCheckState)
}

private fun dismissHttpsDialog(showDialog: MutableState<Boolean>) {
    setFlag25(showDialog, false)
}

private fun setAutoSwitch(httpsManager: HttpsManager, value: Boolean) {
    httpsManager.setAutoSwitchHttps(value)
}

private fun dismissHttpsCheck(httpsCheckDialog: MutableState<Boolean>) {
    setFlag28(httpsCheckDialog, false)
}
