package com.raltaro.radio

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp

import coil.compose.AsyncImage
import coil.request.ImageRequest

import com.raltaro.radio.data.RadioStation

import kotlinx.coroutines.CoroutineScope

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
    playerState: State<PlayerState>,
    scope: CoroutineScope,
    streamParser: StreamInfoParser,
    context: Context,
    source: String,
    showProtocol: Boolean,
    isHttps: Boolean,
    streamInfo: MutableState<String?>,
    streamError: MutableState<String?>,
    retryCount: MutableState<Int>,
    playRequested: MutableState<Boolean>,
    connecting: MutableState<Boolean>,
    favoriteAddedLabel: String,
    favoriteRemovedLabel: String,
    favoriteOnLabel: String,
    favoriteOffLabel: String,
    elapsedMillis: Long,
    historyTitle: String,
    historySubtitle: String,
    historyState: State<List<RadioStation>>,
    sessionState: State<Long>,
    panelPaddingState: MutableState<Dp?>,
    showSuccessFab: Boolean,
    isFavorite: Boolean?,
    fabState: State<Boolean>,
    httpsManager: HttpsManager,
    isLoading: Boolean,
    hasStream: Boolean,
    isError: Boolean,
    successLabel: String,
    fallbackText: String,
    listeningTimeState: MutableLongState,
    paddingValues: PaddingValues,
) {
    // Padding is applied before the background, so the gradient fills only the area inside the
    // scaffold insets.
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
        // Together with the weighted spacer further down, filling the full height pushes the
        // control row and the statistics strip to the bottom.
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
                // This flag is true only when the track title is non-blank, not when the player's
                // isPlaying is set. A station that is playing but sends no title still gets the
                // smaller bold name.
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
                    // The favicon is read once into a local. The same value then decides both the
                    // background and whether an image or the radio icon is drawn, so the two
                    // always agree.
                    val favicon = station.favicon
                    Box(
                        modifier = Modifier
                            .size(sizes.dp(60))
                            .clip(RoundedCornerShape(sizes.dp(4)))
                            .clickable {
                                // Tapping the station icon starts playback through
                                // playStationFromCard. That call receives the stream info, error,
                                // retry, request and connecting states so it can update them.
                                playStationFromCard(station, scope, playerState, streamInfo, streamError, retryCount, playRequested, streamParser, context, isUnknown, source, connecting)
                            }
                            .then(if (!favicon.isNullOrBlank()) {
                                // The image is clipped to a circle inside a square with rounded
                                // corners, so this white background shows in the corners around
                                // it.
                                Modifier.background(Color.White)
                            } else {
                                // With no favicon, or a blank one, a gradient tile holds the white
                                // radio icon instead.
                                Modifier.background(Brush.horizontalGradient(listOf(AppColors.primary, AppColors.primaryDark)))
                            }),
                        contentAlignment = Alignment.Center
                    ) {
                        // Загрузка favicon через Coil
                        if (!favicon.isNullOrBlank()) {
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
                        // When the protocol badge is hidden, this reserves vertical space in its
                        // place so the icon column keeps roughly the same height.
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
                    // The waveform follows the player's own isPlaying and isBuffering flags. These
                    // can differ from the track-based flag used for the station name above.
                    RealAudioWaveform(
                        isPlaying = playerState.value.isPlaying,
                        modifier = Modifier.fillMaxSize(),
                        isBuffering = playerState.value.isBuffering
                    )

                    // ── Кнопка избранного поверх waveform ──
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(sizes.dp(0)),
                        contentAlignment = Alignment.TopEnd
                    ) {
                        // Favourite status is recomputed on each recomposition by matching
                        // stationuuid against the favourites in the player state, not taken from
                        // the isFavorite parameter. An empty favourites list gives false. The same
                        // value picks both the toggle action and the icon, so they cannot
                        // disagree.
                        val isFav = playerState.value.favorites.any { it.stationuuid == station.stationuuid }
                        IconButton(
                            onClick = {
                                toggleFavorite(isFav, playerManager, station, context, isUnknown, addedLabel = favoriteAddedLabel, removedLabel = favoriteRemovedLabel)
                            },
                            modifier = Modifier
                                .size(sizes.dp(36))
                                .background(
                                    AppColors.surface.copy(alpha = 0.7f),
                                    CircleShape
                                )
                        ) {
                            favoriteIcon(isFav, isUnknown, onLabel = favoriteOnLabel, offLabel = favoriteOffLabel, sizes = sizes)
                        }
                    }

                }
            }

            // ───────────────────────────────────────────────
            // 2. Карточка времени прослушивания
            // ───────────────────────────────────────────────
            if (showListeningCard && listeningTime != null) {
                // This card is shown only when the flag is set and the listening time is non-null.
                // Inside this branch, listeningTime is passed as a non-null value.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = sizes.dp(8)),
                    shape = RoundedCornerShape(sizes.dp(16)),
                    colors = CardDefaults.cardColors(
                        containerColor = AppColors.primary.copy(alpha = 0.15f)
                    )
                ) {
                    // The history card gets the listening time, which is already known to be
                    // non-null here, together with the elapsed milliseconds and the labels.
                    historyCardContent(sizes = sizes, elapsedMillis = elapsedMillis, isUnknown = isUnknown, historyTitle = historyTitle, listeningTime = listeningTime, historySubtitle = historySubtitle)
                }
            }

            // ───────────────────────────────────────────────
            // 2b. Списки истории/избранного
            // ───────────────────────────────────────────────
            if (!hideStationLists) {
                // Reading these .value properties here subscribes this part of the composition to
                // them. A change to history, favourites, the current station or the session time
                // recomposes the panel.
                val historyStations = historyState.value
                val favorites = playerState.value.favorites
                val currentStation = playerState.value.currentStation
                val sessionSeconds = sessionState.value
                // The panel height is capped at 400 scaled dp in compact mode and 200 otherwise,
                // so compact layouts get the larger cap. It reads the favourites and the current
                // station from the player state, while history comes from its own state.
                StationListsPanel(
                    playerManager = playerManager,
                    historyStations = historyStations,
                    favorites = favorites,
                    currentStation = currentStation,
                    sessionSeconds = sessionSeconds,
                    showListeningCard = true,
                    isUnknown = isUnknown,
                    compact = compact,
                    showSearchField = false,
                    null,
                    false,
                    onRefreshFavorites = { requestStations(viewModel) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = sizes.dp(if (compact) 400 else 200)),
                    listContentPadding = panelPaddingState.value
                )
            }

            // ───────────────────────────────────────────────
            // 3. История треков станции
            // ───────────────────────────────────────────────
            if (playerManager.playlistManager.getStationHistory(station.stationuuid).size > 0) {
                // The track history section appears only when this station has at least one
                // history entry. The history is fetched again on every recomposition.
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
                    // Branch order matters because the first matching condition wins. The success
                    // button needs isFavorite to be exactly true and the muted HTTP icon needs it
                    // to be exactly false, so a null isFavorite always falls through to the empty
                    // spacer. The success branch is also checked before loading, so it wins even
                    // while isLoading is still set.
                    when {
                        // HTTPS доступен — кнопка успеха
                        showSuccessFab && isFavorite == true -> {
                            // The success button receives fabState so the handler can act on the
                            // button's state after the check.
                            FloatingActionButton(
                                onClick = {
                                    onSuccessFabClick(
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
                                successFabIcon(isUnknown, successLabel, sizes)
                            }
                        }
                        // Идёт проверка HTTPS — скелетон
                        isLoading && hasStream -> {
                            // The loading placeholder appears only while a stream exists. The
                            // value 3000 is its animation duration in milliseconds.
                            HttpsButtonSkeleton(durationMs = 3000)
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
                            // An empty slot of the same 64 dp keeps the play/pause button centred
                            // whichever state the left slot is in.
                            Spacer(modifier = Modifier.size(sizes.dp(64)))
                        }
                    }
                }

                // Центральная кнопка Play/Pause

                FloatingActionButton(
                    onClick = { onPrimaryFabClick(playerManager) },
                        modifier = Modifier.size(sizes.dp(if (compact) 72 else 80)),
                        shape = androidx.compose.foundation.shape.CircleShape,
                    containerColor = AppColors.primary
                ) {
                    // The play/pause icon is chosen from the player state, and its size depends on
                    // the compact flag, which also sets the button to 72 or 80.
                    primaryFabIcon(compact, sizes, playerState)
                }

                // Правая кнопка
                androidx.compose.material3.FloatingActionButton(
                    onClick = { onErrorFabClick(playerManager) },
                    modifier = Modifier.size(sizes.dp(64)),
                    shape = androidx.compose.foundation.shape.CircleShape,
                    containerColor = AppColors.error.copy(alpha = 0.15f)
                ) {
                    // The right button is always shown, whatever the HTTPS state, and it calls
                    // onErrorFabClick.
                    errorFabIcon(sizes)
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
                // Bullet separators sit between the cells and use a smaller font than the values.
                Text("•", color = AppColors.onSurfaceVariant, fontSize = sizes.sp(10))
                // Протокол HTTPS/HTTP
                if (showProtocol) {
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
                    // When the protocol is hidden, this cell shows "Н/Д" for unknown data and
                    // fallbackText otherwise, matching the bitrate and codec cells.
                    Text(
                        text = if (isUnknown) "Н/Д" else fallbackText,
                        color = AppColors.onSurfaceVariant,
                        fontSize = sizes.sp(12)
                    )
                }
                // The text that follows shows the bytes loaded so far, formatted by formatBytes
                // from the player state.
                Text("•", color = AppColors.onSurfaceVariant, fontSize = sizes.sp(10))
                // Загружено байт
                Text(
                    text = formatBytes(playerState.value.loadedBytes),
                    color = AppColors.onSurfaceVariant,
                    fontSize = sizes.sp(12)
                )
                // The bitrate text below shows the fallback when the bitrate is null, zero or
                // negative. For example, 128 is shown as "128 kbps" and 0 is shown as the
                // fallback.
                Text("•", color = AppColors.onSurfaceVariant, fontSize = sizes.sp(10))
                // Битрейт станции
                Text(
                    text = station.bitrate?.takeIf { it > 0 }?.let { "$it kbps" }
                        ?: if (isUnknown) "Н/Д" else fallbackText,
                    color = AppColors.onSurfaceVariant,
                    fontSize = sizes.sp(12)
                )
                // The codec text below keeps the part after the last slash, upper-cased, so
                // "audio/mpeg" becomes "MPEG" and "mp3" becomes "MP3". A null codec shows the
                // fallback. An empty codec string splits into one empty element, so it shows empty
                // text instead of the fallback.
                Text("•", color = AppColors.onSurfaceVariant, fontSize = sizes.sp(10))
                // Кодек — часть после последнего `/` в верхнем регистре
                Text(
                    text = station.codec?.let { it.split("/").lastOrNull()?.uppercase() }
                        ?: if (isUnknown) "Н/Д" else fallbackText,
                    color = AppColors.onSurfaceVariant,
                    fontSize = sizes.sp(12)
                )
                }

            // This spacer adds to the column's 16 dp bottom padding below the statistics strip.
            Spacer(modifier = Modifier.height(sizes.dp(20)))
        }
    }
}
