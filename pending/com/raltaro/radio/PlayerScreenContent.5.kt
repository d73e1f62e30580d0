package com.raltaro.radio

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import com.raltaro.radio.data.RadioStation
import kotlinx.coroutines.CoroutineScope

// Reloads the stream's track info for the current station.
private fun reloadTrackInfo(
    station: RadioStation,
    scope: CoroutineScope,
    playerState: State<RadioPlayerState>,
    trackInfo: MutableState<StreamInfoParser.TrackInfo>,
    isLoadingTrack: MutableState<Boolean>,
    trackInfoError: MutableState<String?>,
    streamInfoParser: StreamInfoParser,
    context: Context,
    isRussian: Boolean,
    noInfoText: String,
    lastTrackTitle: MutableState<String?>,
    lastTrackUpdate: MutableState<Long>
) {
    // Every argument is passed through unchanged and in the same order.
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
    // isFavorite is the state before the click. Removal goes by stationuuid alone, while adding
    // needs the whole station.
    if (isFavorite) {
        radioPlayerManager.removeFromFavorites(station.stationuuid)
        // Russian shows fixed text; other languages use the passed-in strings.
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
    // The description reuses the toast wording, so a filled heart gets the "removed" text and an
    // empty one the "added" text.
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
        // Russian uses its own fixed label and ignores timerLabel; the other label gets a trailing
        // space before the time.
        text.append(if (isRussian) "След. станция: " else "$timerLabel ")
        // Values from 0 to 9 get a leading zero, so 7 reads "07 sec" and 42 reads "42 sec".
        if (remainingSeconds < 60L) {
            val unit = if (isRussian) "сек" else secondsLabel
            if (remainingSeconds < 10L) {
                text.append("0$remainingSeconds $unit")
            } else {
                text.append("$remainingSeconds $unit")
            }
        } else if (remainingSeconds < 3600L) {
            // Minutes are not padded but seconds are, so 125 shows as "2:05" and 600 as "10:00".
            val minutes = remainingSeconds / 60L
            val seconds = remainingSeconds % 60L
            if (seconds < 10L) {
                text.append("$minutes:0$seconds")
            } else {
                text.append("$minutes:$seconds")
            }
        } else {
            // Above an hour the seconds are dropped: 3725 gives hours 1 and minutes 2, shown as
            // "1:02".
            val hours = remainingSeconds / 3600L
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

private fun clearRecentStations(viewModel: MainViewModel) {
    viewModel.clearRecentStations()
}

/**
 * A null callback does nothing.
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
    // The HTTPS state is handed over as State, so switchToHttps reads its current value and not a
    // copy taken at composition.
    switchToHttps(station, radioPlayerManager, httpsManager, context, isRussian, httpsState)
}

@Composable
private fun HttpsSwitchIcon(
    isRussian: Boolean,
    switchText: String,
    sizes: AdaptedSizes
) {
    Icon(
        imageVector = Icons.Default.Lock,
        contentDescription = if (isRussian) "🔒 Переключить на HTTPS" else switchText,
        modifier = Modifier.size(sizes.dp(32)),
        tint = Color.White
    )
}

private fun togglePlayback(radioPlayerManager: RadioPlayerManager) {
    radioPlayerManager.togglePlayPause()
}

@Composable
private fun PlayPauseIcon(
    isFolded: Boolean,
    sizes: AdaptedSizes,
    playerState: State<RadioPlayerState>
) {
    // The icon shows the action a tap performs: pause while playing, play otherwise. It is 36 when
    // folded and 40 otherwise.
    Icon(
        imageVector = if (playerState.value.isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
        contentDescription = null,
        modifier = Modifier.size(sizes.dp(if (isFolded) 36 else 40)),
        tint = Color.White
    )
}

private fun stopPlayback(radioPlayerManager: RadioPlayerManager) {
    radioPlayerManager.stop()
}
