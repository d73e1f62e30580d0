/*
 * Shows the radio player in landscape. If the player state has no current station, it fills the
 * screen with a centred icon and two hint texts and returns early. Otherwise it splits the screen
 * into two columns of equal weight: PlayerScreenContent on the left, and on the right
 * StationListsPanel, fed with recent stations from the view model and favorites from the player
 * state. Both columns read one collected player state, so each new state recomposes the whole
 * layout. The label-expansion flag lives here and is handed to the panel together with a callback
 * that writes it back.
 */
package com.raltaro.radio

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * Разметка 2 колонки: левая колонка — РОВНО контент PlayerScreen (не растягиваем/не центрируем).
 * Правая колонка — списки станций. Правый паддинг отключён (0.dp).
 */
@Composable
fun PlayerScreenLandscape(
    radioPlayerManager: RadioPlayerManager,
    onOpenSettings: () -> Unit,
    model: MainViewModel = viewModel(),
    blacklistManager: BlacklistManager? = null,
    onDismiss: (() -> Unit)? = null,
    isPreview: Boolean = false,
    info: DeviceInfo = rememberDeviceInfo(),
    httpsManager: HttpsManager,
) {
    // Every size and font size below goes through sizes.dp or sizes.sp rather than raw dp/sp
    // units, so spacing and text follow the same adaptation.
    val sizes = rememberAdaptedSizes()
    val cfg = LocalConfiguration.current
    val screenWidth = cfg.screenWidthDp.dp
    // collectAsState subscribes to the manager's state flow. Each emitted state recomposes this
    // function, and both the early null check and the right column read from this single value.
    val playerState by radioPlayerManager.state.collectAsState()
    val currentStation = playerState.currentStation
    // remember keeps the flag across recompositions but not across a configuration change such as
    // rotation, so it resets to true then. It starts as true, so labels show on first display, and
    // it changes only through the panel's onShowLabelsChange.
    var isExpanded by remember { mutableStateOf(true) }

    // Левый отступ правой колонки = 12.dp, правый отступ = 0.
    val colStartPadding = sizes.dp(12)



    // Если станция не выбрана — поясняющее сообщение
    if (currentStation == null) {
        // The empty state uses the same surface-to-background gradient as the left player column
        // and centres its content both horizontally and vertically.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(MaterialTheme.colorScheme.surface, AppColors.background)
                    )
                ),
            contentAlignment = Alignment.Center
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(sizes.dp(16)),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // contentDescription is null, so accessibility services treat the icon as
                // decorative and skip it.
                Icon(
                    imageVector = Icons.Default.Radio,
                    contentDescription = null,
                    modifier = Modifier.size(sizes.dp(80)),
                    tint = AppColors.primary
                )
                // In preview a literal string replaces stringResource, so the heading renders
                // without going through the app's resources.
                Text(
                    text = if (isPreview) "Выберите станцию" else stringResource(R.string.landscape_select_station),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = sizes.sp(22),
                    style = MaterialTheme.typography.headlineSmall
                )
                // The 0.7 alpha dims this explanatory line relative to the heading above it.
                Text(
                    text = if (isPreview) "Перейдите на главный экран и выберите радиостанцию" else stringResource(R.string.landscape_go_to_main),
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                    fontSize = sizes.sp(16),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
        // Returning here skips the two-column Row entirely, so the station lists are not reachable
        // from this screen until a station is chosen.
        return
    }

    // Если станция выбрана — две колонки: плеер и списки станций
    Row(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .systemBarsPadding(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Левая колонка — контент плеера
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .background(
                    Brush.verticalGradient(
                        listOf(MaterialTheme.colorScheme.surface, AppColors.background)
                    )
                ),
            contentAlignment = Alignment.TopStart
        ) {
            // isLandscape and showHeader are always passed as true here, whatever the device info
            // says. The text sizes go through the adapted sizes, so they scale with the screen.
            PlayerScreenContent(
                radioPlayerManager = radioPlayerManager,
                onOpenSettings = onOpenSettings,
                model = model,
                blacklistManager = blacklistManager,
                onDismiss = onDismiss,
                isWide = isPreview,
                isLandscape = true,
                showHeader = true,
                titleFontSize = sizes.sp(16),
                subtitleFontSize = sizes.sp(14),
                httpsManager = httpsManager
            )
        }

        // Правая колонка — списки станций
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            AppColors.surface,
                            AppColors.background
                        )
                    )
                )
                .padding(
                    start = colStartPadding,
                    top = sizes.dp(0),
                    end = sizes.dp(0),
                    bottom = sizes.dp(0)
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Recent stations come from the view model rather than the player state, so clearing
            // them through clearRecentStations reaches the panel through this flow.
            val recentStations by model.recentStations.collectAsState()
            val favorites      = playerState.favorites
            // Holds the same value that passed the null check above, taken again from the same
            // playerState.
            val currentStation = playerState.currentStation

            // showLabels and onShowLabelsChange work as a pair: the panel reports a toggle, the
            // lambda stores it in isExpanded, and the recomposition passes the new value back
            // down. weight(1f) gives the panel all the height left in the column. showHint follows
            // isPreview, so hints appear only in preview.
            StationListsPanel(
                radioPlayerManager = radioPlayerManager,
                recent             = recentStations,
                favoritesList      = favorites,
                currentStation     = currentStation,
                isLandscapeLayout  = true,
                showHint           = isPreview,
                showToggleButton   = true,
                showLabels         = isExpanded,
                onShowLabelsChange = { isExpanded = it },
                showClearButton    = true,
                onClearRecentStations = { model.clearRecentStations() },
                modifier           = Modifier.fillMaxWidth().weight(1f)
            )
        }
    }
}
