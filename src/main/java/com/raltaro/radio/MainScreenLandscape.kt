/*
 * Lays out the landscape player screen as two equal columns: the main content on the left, and the
 * recent and favourite station lists, an optional favourites editor and the mini player on the
 * right. Player state is collected from the manager's state flow, so each emission recomposes the
 * screen. With no current station, only a centred prompt is drawn and the function returns. Three
 * effects drive shared state: a track change bumps a counter that rebuilds the station panel, and
 * playing without buffering starts a loop that sweeps a highlight offset read by both columns'
 * background drawing.
 */
package com.raltaro.radio

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.raltaro.radio.data.RadioStation

/**
 * Альбомная раскладка: две равные колонки — контент главного экрана слева,
 * списки станций и мини-плеер справа.
 */
@Composable
fun MainScreenLandscape(
    radioPlayerManager: RadioPlayerManager,
    onOpenSettings: () -> Unit,
    model: MainViewModel = viewModel(),
    showHint: Boolean = false,
    onNavigate: (() -> Unit)? = null,
    onMessage: ((String, Int) -> Unit)? = null,
    isEditMode: Boolean = false,
    info: DeviceInfo = rememberDeviceInfo(),
    httpsManager: HttpsManager
) {
    val S = rememberAdaptedSizes()
    
    val configuration = LocalConfiguration.current
    val screenWidthDp = configuration.screenWidthDp.dp
    // Состояние отображения подписей кнопок станций (true = показывать подписи, false = скрыть)
    var showLabels by remember { mutableStateOf(true) }
    // The favourites editor, held outside the panel's key so that a track change leaves it open
    var showEditor by remember { mutableStateOf(false) }
    
    val plm = radioPlayerManager
    // Коллектируем playerState как @Composable state, чтобы UI реагировал на изменения
    val playerState by plm.state.collectAsState()
    val playlistManager = plm.playlistManager
    
    val currentStation = playerState.currentStation
    // Анимация градиента при воспроизведении
    var animatedOffset by remember { mutableStateOf(-1.5f) }
    // Set only by the playback effect below, and read by the sweep loop and by both draw lambdas.
    var isGradientAnimating by remember { mutableStateOf(false) }
    
    // Для принудительного обновления при изменении трека
    var playlistUpdateTrigger by remember { mutableStateOf(0) }
    val currentTrack = playerState.currentTrack
    
    // Подписываемся на изменения трека
    LaunchedEffect(currentTrack) {
        // This also runs once on entry, so the counter is already 1 after the first composition,
        // and then once per distinct track value; each new value re-keys the station panel and is
        // also passed to the mini player.
        playlistUpdateTrigger++
    }
    
    // Автоматически запускаем/останавливаем анимацию градиента
    LaunchedEffect(playerState.isPlaying, playerState.isBuffering) {
        // Buffering counts as not playing here, so the sweep stops during rebuffering even while
        // isPlaying stays true.
        if (playerState.isPlaying && !playerState.isBuffering) {
            isGradientAnimating = true
        } else {
            isGradientAnimating = false
            // Resetting to -1.5 parks the band beyond the top-left corner, so the next start
            // always begins from that edge rather than from where the sweep stopped.
            animatedOffset = -1.5f
        }
    }
    
    // Плавная анимация градиента (туда и обратно через центр)
    LaunchedEffect(isGradientAnimating) {
        // The effect is keyed on the flag: turning it off cancels this coroutine at its next
        // delay, and turning it on starts a fresh loop from the first step.
        while (isGradientAnimating) {
            // Анимация слева направо через центр
            for (i in 0..100) {
                // Each pass takes 101 steps of 32 ms, about 3.2 s; step 50 gives -1.5 + 0.5 × 3 =
                // 0, the centre, and step 100 gives 1.5.
                animatedOffset = -1.5f + i / 100f * 3.0f // От -1.5 до 1.5 (через центр)
                kotlinx.coroutines.delay(32) // ~30 FPS
            }
            // Анимация справа налево через центр (назад)
            for (i in 0..100) {
                // The return pass begins by writing 1.5 again, so the turning point is held for
                // two frames; a full round trip takes about 6.5 s.
                animatedOffset = 1.5f - i / 100f * 3.0f // От 1.5 до -1.5 (через центр)
                kotlinx.coroutines.delay(32) // ~30 FPS
            }
        }
    }

    // The prompt replaces the whole layout, so neither column, the editor nor the mini player is
    // composed until a station exists, while the effects above keep running.
    if (currentStation == null) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            MaterialTheme.colorScheme.surface,
                            AppColors.background
                        )
                    )
                ),
            contentAlignment = Alignment.Center
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(S.dp(16))
            ) {
                Icon(Icons.Default.Radio, contentDescription = null, modifier = Modifier.size(S.dp(80)), tint = AppColors.primary)
                // With showHint the fixed Russian text is shown; otherwise the string resource is
                // used, which Android resolves for the device locale.
                Text(
                    text = if (showHint) "Выберите станцию" else stringResource(R.string.landscape_select_station),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = S.sp(22),
                    style = MaterialTheme.typography.headlineSmall
                )
                Text(
                    text = if (showHint) "Перейдите на главный экран и выберите радиостанцию" else stringResource(R.string.landscape_go_to_main),
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                    fontSize = S.sp(16),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
        return
    }

    // Две равные части: 50/50, центр строго посередине
    Row(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .systemBarsPadding(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Левая половина: контент главного экрана
        Box(
            modifier = Modifier
                .weight(0.5f)
                .fillMaxHeight()
                .background(
                    Brush.verticalGradient(
                        listOf(MaterialTheme.colorScheme.surface, AppColors.background)
                    )
                )
                .drawBehind {
                    // Переливающийся блик, бегущий по диагонали
                    val width = size.width
                    // drawBehind comes after background in this chain, so the band is painted over
                    // the vertical gradient and beneath the column's content.
                    val height = size.height
                    // Прозрачные края, в центре сиреневый и светло-голубой
                    val baseColors = listOf(
                        Color(0xFFFFFFFF).copy(alpha = 0f),
                        Color(0xFFFFFFFF).copy(alpha = 0.15f),
                        Color(0xFFB8B0FF).copy(alpha = 0.25f),
                        Color(0xFF7EC8E3).copy(alpha = 0.15f),
                        Color(0xFFFFFFFF).copy(alpha = 0f)
                    )
                    // Both state values are read inside the draw lambda rather than during
                    // composition, so each offset step only redraws the two boxes.
                    var staticBrush: Brush = if (isGradientAnimating) {
                        // The band centre moves along the main diagonal by half the box size per
                        // unit of offset; for a 1000 × 600 box at offset 1.5, offsetX = 750 and
                        // offsetY = 450.
                        val offsetX = animatedOffset * width * 0.5f
                        val offsetY = animatedOffset * height * 0.5f
                        val diagonal = kotlin.math.sqrt(width * width + height * height)
                        // Continuing the example, the diagonal is √1,360,000 ≈ 1166, so the band
                        // spans about 466 px, from roughly (517, 217) to (983, 683); at -1.5 it
                        // lies wholly above and left of the box.
                        val gradientSize = diagonal * 0.4f
                        // The outer stops are fully transparent and a linear gradient clamps
                        // beyond its ends by default, so everything outside the band stays clear.
                        Brush.linearGradient(
                            colors = baseColors,
                            start = Offset(-gradientSize / 2 + offsetX, -gradientSize / 2 + offsetY),
                            end = Offset(gradientSize / 2 + offsetX, gradientSize / 2 + offsetY)
                        )
                    } else {
                        // At rest a single faint violet tint, peaking at 3% alpha, stretches from
                        // corner to corner in place of the moving band.
                        Brush.linearGradient(
                            colors = listOf(
                                Color(0xFFFFFFFF).copy(alpha = 0f),
                                Color(0xFF6C63FF).copy(alpha = 0.03f),
                                Color(0xFFFFFFFF).copy(alpha = 0f)
                            ),
                            start = Offset(0f, 0f),
                            end = Offset(width, height)
                        )
                    }
                    // SrcOver is ordinary alpha compositing, so the translucent band tints the
                    // gradient beneath it without replacing it.
                    drawRect(
                        brush = staticBrush,
                        blendMode = BlendMode.SrcOver
                    )
                },
            contentAlignment = Alignment.TopStart
        ) {
            // The player view is never expanded in this layout, and its mini player stands in the
            // right column.
            MainScreenContent(
                radioPlayerManager = plm,
                onOpenSettings = onOpenSettings,
                viewModel = model,
                useRussianStrings = showHint,
                onResetFilters = onNavigate,
                onFilterChanged = onMessage,
                showMemoryIndicator = isEditMode,
                showMiniPlayer = false,
                expandedPlayer = false,
                deviceInfo = info,
                httpsManager = httpsManager
            )
        }

        // Правая половина: списки станций и мини-плеер внизу
        Box(
            modifier = Modifier
                .weight(0.5f)
                .fillMaxHeight()
                .background(
                    Brush.verticalGradient(
                        listOf(MaterialTheme.colorScheme.surface, AppColors.background)
                    )
                )
                .drawBehind {
                    // Переливающийся блик, бегущий по диагонали
                    val width = size.width
                    // This is the same drawing as the left column; here the padding follows
                    // drawBehind in the chain, so the highlight still covers the full box,
                    // including the start inset.
                    val height = size.height
                    // Прозрачные края, в центре сиреневый и светло-голубой
                    val baseColors = listOf(
                        Color(0xFFFFFFFF).copy(alpha = 0f),
                        Color(0xFFFFFFFF).copy(alpha = 0.15f),
                        Color(0xFFB8B0FF).copy(alpha = 0.25f),
                        Color(0xFF7EC8E3).copy(alpha = 0.15f),
                        Color(0xFFFFFFFF).copy(alpha = 0f)
                    )
                    // Both columns read the same animatedOffset but scale it by their own size, so
                    // with equal widths and full heights the two bands move in step.
                    var staticBrush: Brush = if (isGradientAnimating) {
                        val offsetX = animatedOffset * width * 0.5f
                        val offsetY = animatedOffset * height * 0.5f
                        val diagonal = kotlin.math.sqrt(width * width + height * height)
                        val gradientSize = diagonal * 0.4f
                        Brush.linearGradient(
                            colors = baseColors,
                            start = Offset(-gradientSize / 2 + offsetX, -gradientSize / 2 + offsetY),
                            end = Offset(gradientSize / 2 + offsetX, gradientSize / 2 + offsetY)
                        )
                    } else {
                        Brush.linearGradient(
                            colors = listOf(
                                Color(0xFFFFFFFF).copy(alpha = 0f),
                                Color(0xFF6C63FF).copy(alpha = 0.03f),
                                Color(0xFFFFFFFF).copy(alpha = 0f)
                            ),
                            start = Offset(0f, 0f),
                            end = Offset(width, height)
                        )
                    }
                    drawRect(
                        brush = staticBrush,
                        blendMode = BlendMode.SrcOver
                    )
                }
                .padding(start = S.dp(8), top = S.dp(0), end = S.dp(0), bottom = S.dp(0)),
            contentAlignment = Alignment.TopStart
        ) {
            // Weights 1 and 0.6 split the height left after unweighted children and spacing in the
            // ratio 1 : 0.6; for example, 800 px gives 500 px to the lists and 300 px to the mini
            // player.
            Column(
                modifier = Modifier.fillMaxSize(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(S.dp(8))
            ) {
                // Пересоздаём панель станций при смене трека
                key(playlistUpdateTrigger) {
                    // Because this collection sits inside the key, a track change restarts it
                    // together with all of the panel's remembered state, such as scroll positions.
                    val recent by model.recentStations.collectAsState()
                    val favoritesList = playerState.favorites
                    // Блок со станциями (недавние/избранное), принимает Modifier для пропорционального веса
                    StationListsPanel(
                        recent = recent,
                        favoritesList = favoritesList,
                        currentStation = currentStation,
                        radioPlayerManager = plm,
                        isLandscapeLayout = true,
                        showHint = showHint,
                        showClearButton = true,
                        showLabels = showLabels,
                        onShowLabelsChange = { showLabels = it },
                        showToggleButton = true,
                        onClearRecentStations = { model.clearRecentStations() },
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        onEditFavorites = { showEditor = true }
                    )
                }
                // The panel's callback only opens the editor, and the trailing lambda passed to
                // FullscreenEditScreen is the only place that closes it; as an unweighted child,
                // it is measured before the lists and mini player share the remaining height.
                if (showEditor) {
                    FullscreenEditScreen(playerState.favorites, currentStation, plm, showHint) { showEditor = false }
                }
                // Мини-плеер
                MiniPlayer(
                    radioPlayerManager = plm,
                    showHint = showHint,
                    playerViewModel = model,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.Transparent)
                        .weight(0.6f),
                    isLandscapeLayout = true,
                    info = info,
                    showVerticalScrollbar = true,
                    httpsManager = httpsManager,
                    triggerPlaylistUpdate = playlistUpdateTrigger
                )
            }
        }
    }
}
