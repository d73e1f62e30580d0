/*
 * Draws the main screen's player surfaces from RadioPlayerManager state. NowPlayingRow is the
 * shared strip with the logo, name, track and the play/pause, stop and open buttons. MiniPlayer
 * places that strip on a card with a moving gradient, an optional HTTPS switch button and the
 * track history, and PlayerBar chooses between MiniPlayer and a plain rounded strip. MiniPlayer
 * and PlayerBar draw nothing when no station is current. Playback commands go straight to the
 * manager, and opening the full player goes through setShowPlayerScreen(true).
 */
package com.raltaro.radio

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInFull
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.raltaro.radio.data.RadioStation

// Строка текущей станции: логотип, название и трек, кнопки управления.
@Composable
private fun NowPlayingRow(
    radioPlayerManager: RadioPlayerManager,
    state: RadioPlayerState,
    station: RadioStation,
    useRussianStrings: Boolean,
    onOpenPlayer: () -> Unit,
    sizes: AdaptedSizes
) {
    // The whole row and the last button both call onOpenPlayer, so a tap anywhere outside the
    // play/pause and stop buttons opens the player.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onOpenPlayer() }
            .padding(sizes.dp(8)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(sizes.dp(10))
    ) {
        StationLogo(station, sizes.dp(48), false, 0.dp)
        // weight(1f) gives the text column only the width left after the logo and the three
        // buttons, so long names are cut with an ellipsis instead of pushing the buttons out.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = station.customName ?: station.name,
                color = AppColors.onSurface,
                fontSize = sizes.sp(15),
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // A blank or empty track title is replaced by the now-playing label. ifBlank is
            // inline, so the composable stringResource call is allowed inside its lambda.
            Text(
                text = state.currentTrack.ifBlank {
                    if (useRussianStrings) "Сейчас играет" else stringResource(R.string.now_playing)
                },
                color = AppColors.onSurfaceVariant,
                fontSize = sizes.sp(12),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // The icon shows Pause while playing and PlayArrow otherwise. The manager decides what the
        // toggle does.
        IconButton(onClick = { radioPlayerManager.togglePlayPause() }) {
            Icon(
                imageVector = if (state.isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                contentDescription = null,
                tint = AppColors.primary
            )
        }
        IconButton(onClick = { radioPlayerManager.stop() }) {
            Icon(Icons.Default.Stop, contentDescription = null, tint = AppColors.onSurfaceVariant)
        }
        IconButton(onClick = onOpenPlayer) {
            Icon(Icons.Default.OpenInFull, contentDescription = null, tint = AppColors.onSurfaceVariant)
        }
    }
}

/**
 * Мини-плеер правой колонки альбомной раскладки: текущая станция с подсветкой во время игры и
 * история треков станции. showHint switches to the fixed Russian texts.
 */
@Composable
fun MiniPlayer(
    radioPlayerManager: RadioPlayerManager,
    showHint: Boolean,
    playerViewModel: MainViewModel,
    modifier: Modifier = Modifier,
    isLandscapeLayout: Boolean = false,
    info: DeviceInfo = rememberDeviceInfo(),
    showVerticalScrollbar: Boolean = false,
    httpsManager: HttpsManager,
    triggerPlaylistUpdate: Int = 0
) {
    val sizes = rememberAdaptedSizes()
    val playerState = radioPlayerManager.state.collectAsState()
    // This returns before either effect is launched, so the gradient effects exist only while a
    // station is current.
    val station = playerState.value.currentStation ?: return
    val maxOffset = 1.5f
    val isGradientAnimating = remember { mutableStateOf(false) }
    val animatedOffset = remember { mutableStateOf(-maxOffset) }
    // This effect is keyed on the playing and buffering flags, so it restarts whenever either one
    // changes. The effect below restarts whenever isGradientAnimating flips.
    LaunchedEffect(playerState.value.isPlaying, playerState.value.isBuffering) {
        updateGradientState(maxOffset, playerState, isGradientAnimating, animatedOffset)
    }
    LaunchedEffect(isGradientAnimating.value) {
        animateGradientOffset(maxOffset, isGradientAnimating, animatedOffset)
    }
    val httpsCheckState = httpsManager.checkState.collectAsState()

    Column(
        modifier = modifier
            .clip(RoundedCornerShape(sizes.dp(16)))
            .background(AppColors.surfaceVariant)
            .drawBehind {
                // animatedOffset is read inside drawBehind, which ties it to the draw phase, so a
                // change redraws the card without recomposing it. Example: on a 200 px wide card
                // at the starting offset -1.5, x = 200 * (-0.5) / 2 = -50, so the band runs from
                // -150 to 50 and sits mostly past the left edge. At offset 0 the band is centred
                // at 100.
                val x = size.width * (animatedOffset.value + 1f) / 2f
                drawRect(
                    Brush.linearGradient(
                        listOf(Color.Transparent, AppColors.primary.copy(alpha = 0.25f), Color.Transparent),
                        start = Offset(x - size.width / 2f, 0f),
                        end = Offset(x + size.width / 2f, size.height)
                    )
                )
            }
    ) {
        // Here opening the player only calls setShowPlayerScreen(true). PlayerBar's openPlayer
        // also toggles onShowFullPlayer.
        NowPlayingRow(
            radioPlayerManager, playerState.value, station, showHint,
            { radioPlayerManager.setShowPlayerScreen(true) }, sizes
        )
        // HTTPS-версия найдена для текущей станции: кнопка переключения
        val check = httpsCheckState.value
        val httpsUrl = check.httpsUrl
        // All three conditions must hold: the check belongs to the station shown, availability is
        // exactly true (null or false hides the button), and a URL exists. httpsUrl is copied into
        // a local so the null check smart-casts it.
        if (check.stationId == station.stationuuid && check.isHttpsAvailable == true && httpsUrl != null) {
            // The click plays a copy with both url fields replaced and the same uuid, then resets
            // the whole check state. The button size is 48 units only in a landscape layout on a
            // screen larger than 7 inches, and 40 otherwise.
            AnimatedHttpsButton(
                onClick = {
                    radioPlayerManager.playStation(station.copy(url = httpsUrl, url_resolved = httpsUrl))
                    httpsManager.resetCheckState()
                },
                modifier = Modifier.align(Alignment.CenterHorizontally),
                buttonSize = sizes.dp(if (isLandscapeLayout && info.sizeInInches > 7.0) 48 else 40)
            )
        }
        // Inside, key(triggerPlaylistUpdate) discards and rebuilds the history subtree, along with
        // its remembered state, each time the counter changes.
        if (showVerticalScrollbar) {
            // История треков перестраивается при смене трека
            key(triggerPlaylistUpdate) {
                Box(modifier = Modifier.padding(horizontal = sizes.dp(12))) {
                    // The Russian-text flag showHint is passed on as isUnknown.
                    TrackHistorySectionWrapper(
                        playerManager = radioPlayerManager,
                        source = "MiniPlayer",
                        isUnknown = showHint,
                        onOpenHistory = { radioPlayerManager.setShowPlayerScreen(true) },
                        currentTrack = playerState.value.currentTrack
                    )
                }
            }
        }
    }
}

/**
 * Нижняя панель главного экрана с текущей станцией. Tapping opens the full player screen;
 * expandedPlayer shows the mini player with the track history instead.
 */
@Composable
fun PlayerBar(
    radioPlayerManager: RadioPlayerManager,
    state: RadioPlayerState,
    playlistUpdateTrigger: Int,
    showFullPlayer: Boolean,
    onShowFullPlayer: (Boolean) -> Unit,
    viewModel: MainViewModel,
    httpsManager: HttpsManager,
    useRussianStrings: Boolean,
    expandedPlayer: Boolean,
    deviceInfo: DeviceInfo
) {
    val sizes = rememberAdaptedSizes()
    val station = state.currentStation ?: return
    // onShowFullPlayer receives the opposite of showFullPlayer, so repeated taps alternate it,
    // while setShowPlayerScreen is always called with true.
    val openPlayer = {
        onShowFullPlayer(!showFullPlayer)
        radioPlayerManager.setShowPlayerScreen(true)
    }
    if (expandedPlayer) {
        // showVerticalScrollbar receives expandedPlayer, which is true in this branch, so the
        // expanded bar always includes the track history.
        MiniPlayer(
            radioPlayerManager = radioPlayerManager,
            showHint = useRussianStrings,
            playerViewModel = viewModel,
            modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(sizes.dp(8)),
            isLandscapeLayout = deviceInfo.isLandscape,
            info = deviceInfo,
            showVerticalScrollbar = expandedPlayer,
            httpsManager = httpsManager,
            triggerPlaylistUpdate = playlistUpdateTrigger
        )
    } else {
        // The collapsed bar uses the same padding, clip and background as the expanded one, but
        // has no gradient, HTTPS button or history.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(sizes.dp(8))
                .clip(RoundedCornerShape(sizes.dp(16)))
                .background(AppColors.surfaceVariant)
        ) {
            NowPlayingRow(radioPlayerManager, state, station, useRussianStrings, openPlayer, sizes)
        }
    }
}

// Строка станции в плоском списке главного экрана.
@Composable
fun StationItem(
    station: RadioStation,
    onClick: () -> Unit,
    useRussianStrings: Boolean,
    sizes: AdaptedSizes
) {
    // isSelected is always false and index always -1, whatever the station.
    ListStationItem(
        station = station,
        onClick = onClick,
        isSelected = false,
        useRussianStrings = useRussianStrings,
        index = -1,
        sizes = sizes
    )
}
