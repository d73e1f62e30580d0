/*
 * Draws a panel with a favourites section and a recent-stations section stacked in one Column,
 * plus the row composables they build on. Favourites show either as a sideways LazyRow of round
 * logos or as a LazyColumn of labelled rows; the caller owns the showLabels flag and only gets
 * asked to flip it. Removing a favourite uses two pieces of local state: a station held for
 * removal and a dialog flag. The confirm button passes that station's stationuuid to
 * radioPlayerManager.removeFromFavorites. A true showHint, or useRussian / useRussianStrings in
 * the row composables, picks fixed Russian literals over string resources.
 */
package com.raltaro.radio

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.ViewList
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import com.raltaro.radio.data.RadioStation

/**
 * Панель станций: избранное (иконки или список с подписями) и недавние станции.
 * showHint switches to the fixed Russian texts, like the screens that host the panel.
 */
@Composable
fun StationListsPanel(
    recent: List<RadioStation>,
    favoritesList: List<RadioStation>,
    currentStation: RadioStation?,
    radioPlayerManager: RadioPlayerManager,
    isLandscapeLayout: Boolean,
    showHint: Boolean,
    showClearButton: Boolean,
    showLabels: Boolean,
    onShowLabelsChange: (Boolean) -> Unit,
    showToggleButton: Boolean,
    onClearRecentStations: () -> Unit,
    modifier: Modifier = Modifier,
    // A host that rebuilds the panel (a key) shows the favourites editor itself: a rebuild would close it.
    onEditFavorites: (() -> Unit)? = null
) {
    // The panel and every row below size themselves through this object, so one AdaptedSizes
    // instance keeps all dp and sp values on the same scale.
    val sizes = rememberAdaptedSizes()
    // Only read when onEditFavorites is null. A host that passes its own callback never opens the
    // built-in editor.
    val showEditor = remember { mutableStateOf(false) }
    // The confirmation dialog needs both this station and showRemoveDialog. Both are handed to the
    // list-item content; the panel reads them for the dialog and clears them on confirm.
    val stationToRemove = remember { mutableStateOf<RadioStation?>(null) }
    // Dismiss or cancel resets only this flag and leaves stationToRemove as it was. Confirm resets
    // both.
    val showRemoveDialog = remember { mutableStateOf(false) }
    // Landscape uses 56 and portrait 48, before AdaptedSizes scales the value. The same icon size
    // serves the labelled rows and the icon strip.
    val iconSize = sizes.dp(if (isLandscapeLayout) 56 else 48)
    // stringResource is called only when showHint is false, so a hinted panel never reads the
    // favorites or recent resources.
    val favoritesTitle = if (showHint) "Избранное" else stringResource(R.string.favorites)
    val recentTitle = if (showHint) "История" else stringResource(R.string.recent)

    // Both LazyColumns below use weight(1f), so this Column must be given a bounded height by its
    // modifier. With labelled favourites, the two lists split the height left after headers and
    // spacing equally. In icon mode the LazyRow takes only its own height and the recent list gets
    // all of what remains.
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(sizes.dp(8))) {
        // Заголовок избранного и переключатель подписей
        SectionHeader("$favoritesTitle (${favoritesList.size})", sizes) {
            // An empty favourites list has nothing to edit, so the edit button is hidden.
            if (favoritesList.isNotEmpty()) {
                // A callback from the caller takes precedence; without one, the button opens
                // FullscreenEditScreen below.
                IconButton(onClick = onEditFavorites ?: { showEditor.value = true }) {
                    Icon(
                        imageVector = Icons.Default.Edit,
                        contentDescription = if (showHint) "Изменить" else stringResource(R.string.edit),
                        tint = AppColors.primary
                    )
                }
            }
            // The callback gets the opposite of the current flag, and the caller must feed the new
            // value back through showLabels. The grid icon shows while labels are on, which is the
            // layout a tap switches to.
            if (showToggleButton) {
                IconButton(onClick = { onShowLabelsChange(!showLabels) }) {
                    Icon(
                        imageVector = if (showLabels) Icons.Default.GridView else Icons.Default.ViewList,
                        contentDescription = if (showHint) "Вид" else stringResource(R.string.list),
                        tint = AppColors.primary
                    )
                }
            }
        }
        // An empty favourites list shows only this text and no lazy list, so no weight is claimed
        // for it.
        if (favoritesList.isEmpty()) {
            Text(
                text = if (showHint) "Нет избранных станций" else stringResource(R.string.favorites_empty),
                color = AppColors.onSurfaceVariant,
                fontSize = sizes.sp(13)
            )
        } else if (showLabels) {
            // Список с подписями: строка с кнопкой удаления
            val itemContent = StationListsPanelItemContent(
                favoritesList, currentStation, radioPlayerManager, favoritesList, showHint,
                iconSize, sizes.dp(18), sizes.dp(16), sizes, sizes.sp(12), sizes.dp(2), 1f,
                stationToRemove, showRemoveDialog
            )
            // Built only in label mode. It shares the Column's leftover height with the recent
            // list.
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f),
                verticalArrangement = Arrangement.spacedBy(sizes.dp(6))
            ) {
                // Keys come from stationuuid, so a row keeps its state when favourites reorder or
                // one is removed. A uuid must appear only once in the list, because lazy lists
                // reject duplicate keys.
                items(favoritesList.size, key = { favoritesList[it].stationuuid }) { index ->
                    itemContent(this, index)
                }
            }
        } else {
            // Only icons: one row that scrolls sideways
            val itemContent = FavoriteIconContent(
                favoritesList, currentStation, radioPlayerManager, favoritesList, showHint,
                iconSize, sizes.dp(18), sizes.dp(16), sizes.dp(2), 1f, sizes
            )
            // Has no weight, so its height is the tallest icon.
            LazyRow(horizontalArrangement = Arrangement.spacedBy(sizes.dp(8))) {
                // Uses the same uuid keys as the labelled list, so the same uniqueness rule
                // applies.
                items(favoritesList.size, key = { favoritesList[it].stationuuid }) { index ->
                    itemContent(this, index)
                }
            }
        }

        // Недавние станции
        SectionHeader("$recentTitle (${recent.size})", sizes) {
            // Hidden when the caller turns it off or when there is no history to clear. Clearing
            // is left wholly to onClearRecentStations.
            if (showClearButton && recent.isNotEmpty()) {
                IconButton(onClick = onClearRecentStations) {
                    Icon(
                        imageVector = Icons.Default.Delete,
                        contentDescription = if (showHint) "Очистить" else stringResource(R.string.clear),
                        tint = AppColors.onSurfaceVariant
                    )
                }
            }
        }
        // An empty history shows text in place of the list, so the favourites list (in label mode)
        // can take all the weighted height.
        if (recent.isEmpty()) {
            Text(
                text = if (showHint) "История пуста" else stringResource(R.string.recent_empty),
                color = AppColors.onSurfaceVariant,
                fontSize = sizes.sp(13)
            )
        } else {
            // Each click builds a new PlayRecentStationAction from the manager, the current recent
            // list and the tapped station, then invokes it at once. Nothing is kept between
            // clicks.
            val itemContent = RecentStationItemContent(
                recent, currentStation, showLabels, recent,
                { station -> PlayRecentStationAction(radioPlayerManager, recent, station).invoke() },
                showHint, sizes
            )
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f),
                verticalArrangement = Arrangement.spacedBy(sizes.dp(6))
            ) {
                // No key is given, so recent rows are matched by position. Inserting a station at
                // the top shifts which state belongs to which row.
                items(recent.size) { index -> itemContent(this, index) }
            }
        }
    }

    // Its close callback only resets the flag. The editor gets the same favourites, current
    // station and manager as the panel.
    if (showEditor.value) {
        FullscreenEditScreen(favoritesList, currentStation, radioPlayerManager, showHint) { showEditor.value = false }
    }

    // Подтверждение удаления из избранного
    val station = stationToRemove.value
    // The station is read into a local val first so it is smart-cast to non-null inside the dialog
    // lambdas. If the flag is true but no station is held, no dialog appears.
    if (showRemoveDialog.value && station != null) {
        // Dismissing by tapping outside or pressing back only hides the dialog. Confirm removes by
        // stationuuid and then clears both states, so the next removal starts empty.
        AlertDialog(
            onDismissRequest = { showRemoveDialog.value = false },
            title = { Text(if (showHint) "Удалить из избранного?" else stringResource(R.string.remove_from_favorites)) },
            text = { Text(station.customName ?: station.name) },
            confirmButton = {
                TextButton(onClick = {
                    radioPlayerManager.removeFromFavorites(station.stationuuid)
                    showRemoveDialog.value = false
                    stationToRemove.value = null
                }) { Text(if (showHint) "Удалить" else stringResource(R.string.remove)) }
            },
            dismissButton = {
                TextButton(onClick = { showRemoveDialog.value = false }) {
                    Text(if (showHint) "Отмена" else stringResource(R.string.cancel))
                }
            }
        )
    }
}

// Заголовок раздела с кнопкой справа.
@Composable
private fun SectionHeader(title: String, sizes: AdaptedSizes, action: @Composable () -> Unit) {
    // The title's weight(1f) pushes whatever action() emits to the right end of the row. An empty
    // action leaves the title spanning the full width.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = title,
            color = AppColors.onSurface,
            fontSize = sizes.sp(16),
            fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f)
        )
        // Emitted inside the Row, so several buttons from one action sit side by side, as in the
        // favourites header.
        action()
    }
}

// Круглая иконка станции: логотип или первые буквы названия.
@Composable
internal fun StationLogo(station: RadioStation, size: Dp, isCurrent: Boolean, borderWidth: Dp) {
    // The gradient fills the circle wherever the image is missing or transparent. When the station
    // is not current the border is still drawn, but transparent, so the logo has the same size in
    // both states.
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(Brush.horizontalGradient(listOf(AppColors.primary, AppColors.primaryDark)))
            .border(borderWidth, if (isCurrent) AppColors.success else Color.Transparent, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // The image gets station.favicon as its URL, and the fallback text is the first two
        // characters of the name in upper case. For example, "Jazz FM" gives "JA", and a
        // one-letter name gives just that letter.
        CachedImage(
            url = station.favicon,
            contentDescription = station.name,
            modifier = Modifier.fillMaxSize(),
            defaultText = station.name.take(2).uppercase(),
            showLoading = false
        )
    }
}

// Избранная станция в виде иконки (без подписи).
@Composable
fun FavoriteStationIconItem(
    station: RadioStation,
    isCurrent: Boolean,
    onStationClick: () -> Unit,
    useRussian: Boolean,
    iconSize: Dp,
    badgeSize: Dp,
    flagSize: Dp,
    borderWidth: Dp,
    scaleMultiplier: Float,
    sizes: AdaptedSizes
) {
    // The clickable box is exactly the scaled icon size. With scaleMultiplier 1f and iconSize 48
    // it is 48 dp square, and the badge and flag are laid over its corners.
    Box(
        modifier = Modifier
            .size(iconSize * scaleMultiplier)
            .clickable { onStationClick() }
    ) {
        // The logo uses the same scaled size, so the badge and flag corners line up with the
        // logo's bounding box.
        StationLogo(station, iconSize * scaleMultiplier, isCurrent, borderWidth)
        // The "playing" badge is drawn only for the current station. It sits in the bottom-right
        // corner at badgeSize, which does not scale.
        if (isCurrent) {
            // Бейдж «играет сейчас»
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .size(badgeSize)
                    .clip(CircleShape)
                    .background(AppColors.success),
                contentAlignment = Alignment.Center
            ) {
                Text("▶", color = Color.White, fontSize = sizes.sp(9))
            }
        }
        // Read into a local val so the null check below smart-casts it.
        val code = station.countrycode
        // A null or blank country code shows no flag at all. Otherwise the asset path uses the
        // lower-case code, so "DE" loads flags/de.png, and the upper-case code is the fallback
        // text.
        if (!code.isNullOrBlank()) {
            CachedImage(
                url = "file:///android_asset/flags/${code.lowercase()}.png",
                contentDescription = code,
                modifier = Modifier.align(Alignment.TopEnd).size(flagSize).clip(CircleShape),
                defaultText = code.uppercase(),
                showLoading = false
            )
        }
    }
}

// Избранная станция строкой: логотип, название, страна и битрейт, кнопка удаления.
@Composable
fun FavoriteStationListVerticalItem(
    station: RadioStation,
    isCurrent: Boolean,
    onStationClick: () -> Unit,
    onRemoveClick: (() -> Unit)?,
    useRussian: Boolean,
    iconSizeList: Dp,
    badgeSize: Dp,
    flagSize: Dp,
    stationNameFontSize: TextUnit,
    detailFontSize: TextUnit,
    borderWidth: Dp,
    scaleMultiplier: Float,
    sizes: AdaptedSizes
) {
    // Current stations get a 20% primary tint as their background, in place of the surface
    // variant.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(sizes.dp(12)))
            .background(if (isCurrent) AppColors.primary.copy(alpha = 0.2f) else AppColors.surfaceVariant)
            .clickable { onStationClick() }
            .padding(sizes.dp(6)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The nested icon item has its own clickable with the same onStationClick. A tap on the
        // logo and a tap elsewhere on the row both call it once.
        FavoriteStationIconItem(
            station, isCurrent, onStationClick, useRussian, iconSizeList, badgeSize, flagSize,
            borderWidth, scaleMultiplier, sizes
        )
        // Takes all width between the icon and the optional remove button, so long names shorten
        // with an ellipsis and do not push the button off screen.
        Column(modifier = Modifier.weight(1f).padding(start = sizes.dp(10))) {
            // A custom name always wins over the station name. Only the name size is multiplied by
            // scaleMultiplier; the detail line is not.
            Text(
                text = station.customName ?: station.name,
                color = if (isCurrent) AppColors.primary else AppColors.onSurface,
                fontSize = stationNameFontSize * scaleMultiplier,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Blank countries and null or non-positive bitrates are dropped before joining.
            // Country "Germany" and bitrate 128 give "Germany • 128 kbps"; if both are dropped,
            // the line is an empty string.
            Text(
                text = listOfNotNull(
                    station.country?.takeIf { it.isNotBlank() },
                    station.bitrate?.takeIf { it > 0 }?.let { "$it kbps" }
                ).joinToString(" • "),
                color = AppColors.onSurfaceVariant,
                fontSize = detailFontSize,
                maxLines = 1
            )
        }
        // With a null callback the row has no remove button, and the text column widens to fill
        // the freed space.
        if (onRemoveClick != null) {
            IconButton(onClick = onRemoveClick) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = if (useRussian) "Удалить из избранного" else stringResource(R.string.remove_from_favorites),
                    tint = AppColors.onSurfaceVariant
                )
            }
        }
    }
}

// Строка списка станций (недавние): номер, логотип, название и детали.
@Composable
fun ListStationItem(
    station: RadioStation,
    onClick: () -> Unit,
    isSelected: Boolean,
    useRussianStrings: Boolean,
    index: Int,
    sizes: AdaptedSizes
) {
    // Same shape and tint as the favourite row, with a 10 dp gap between children from the
    // arrangement rather than padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(sizes.dp(12)))
            .background(if (isSelected) AppColors.primary.copy(alpha = 0.2f) else AppColors.surfaceVariant)
            .clickable { onClick() }
            .padding(sizes.dp(6)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(sizes.dp(10))
    ) {
        // -1 means the caller shows no number
        if (index >= 0) {
            // The index is printed exactly as passed, with no +1. The fixed 24 dp width keeps
            // logos aligned whether the number has one or two digits.
            Text(
                text = "$index",
                color = AppColors.onSurfaceVariant,
                fontSize = sizes.sp(12),
                modifier = Modifier.width(sizes.dp(24))
            )
        }
        // The logo size here is fixed at 40 dp. Selection draws the success-coloured border.
        StationLogo(station, sizes.dp(40), isSelected, sizes.dp(2))
        Column(modifier = Modifier.weight(1f)) {
            // A non-null customName is shown as is, even if blank. Only when it is null does a
            // blank station name fall back to the unknown-station text.
            Text(
                text = station.customName ?: station.name.ifBlank {
                    if (useRussianStrings) "Неизвестная станция" else stringResource(R.string.unknown_station)
                },
                color = if (isSelected) AppColors.primary else AppColors.onSurface,
                fontSize = sizes.sp(14),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Adds a second line only for the selected row, so selected rows are taller than the
            // others.
            if (isSelected) {
                Text(
                    text = if (useRussianStrings) "Сейчас играет" else stringResource(R.string.now_playing),
                    color = AppColors.success,
                    fontSize = sizes.sp(11)
                )
            }
        }
    }
}

// Строка истории треков: время, название, кнопки «станция трека», «в чёрный список» / «убрать».
@Composable
fun PlaylistTrackItem(
    history: TrackHistory,
    isCurrent: Boolean,
    isBlacklisted: Boolean,
    useRussian: Boolean,
    onFavoriteClick: () -> Unit,
    onBlacklistClick: () -> Unit,
    onRemoveFromBlacklistClick: () -> Unit,
    sizes: AdaptedSizes
) {
    // Passed to getDisplayTime together with the language flag.
    val context = LocalContext.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(sizes.dp(10)))
            .background(if (isCurrent) AppColors.primary.copy(alpha = 0.2f) else AppColors.surfaceVariant)
            .padding(horizontal = sizes.dp(8), vertical = sizes.dp(4)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = history.trackName,
                color = when {
                    isBlacklisted -> AppColors.error
                    isCurrent -> AppColors.primary
                    else -> AppColors.onSurface
                },
                fontSize = sizes.sp(13),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = history.getDisplayTime(context, useRussian),
                color = AppColors.onSurfaceVariant,
                fontSize = sizes.sp(11)
            )
        }
        // Play the station this track was heard on
        IconButton(onClick = onFavoriteClick) {
            // The accessibility label is the station name, not an action phrase.
            Icon(Icons.Default.PlayArrow, contentDescription = history.stationName, tint = AppColors.primary)
        }
        // Exactly one of the two blacklist buttons shows. A blacklisted track offers only removal,
        // and any other track offers only adding.
        if (isBlacklisted) {
            IconButton(onClick = onRemoveFromBlacklistClick) {
                Icon(
                    Icons.Default.Check,
                    contentDescription = if (useRussian) "Убрать из чёрного списка" else stringResource(R.string.remove_from_blacklist_title),
                    tint = AppColors.success
                )
            }
        } else {
            IconButton(onClick = onBlacklistClick) {
                Icon(
                    Icons.Default.Block,
                    contentDescription = if (useRussian) "В чёрный список" else stringResource(R.string.add_to_blacklist),
                    tint = AppColors.error
                )
            }
        }
    }
}
