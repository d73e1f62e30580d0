package com.raltaro.radio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

import com.raltaro.radio.data.RadioStation
import java.util.Locale

import kotlinx.coroutines.delay

// The genre section composable. It draws a header row with the flag or title and the station counts,
// a strip of stations that keeps the current station centered and loads more stations as the user
// scrolls, and it holds the scroll and centering state.
@Composable
fun GenreSectionOptimized(
    genreStations: GenreStations,
    title: String? = null,
    selectedGenre: String? = null,
    onStationClick: (RadioStation) -> Unit,
    onLoadMore: ((String, Int) -> Unit)? = null,
    onResetGenre: (String) -> Unit,
    useRussianPlural: Boolean,
    showReset: Boolean = false,
    isCountryGenre: ((String) -> Boolean)? = null,
    onGenreReset: ((String) -> Unit)? = null,
    showAllStations: Boolean = false,
    resetLabel: String = "",
    sizes: AdaptedSizes,
    deviceInfo: DeviceInfo,
    radioPlayerManager: RadioPlayerManager
) {
    // Определяем, является ли это код страны
    val isCountryCode =
        genreStations.genre.length == 2 && genreStations.genre.all { it.isLetter() && it.isUpperCase() }

    // Получаем полное название жанра/страны
    val displayName = when {
        // An explicitly selected genre takes precedence over the genre of the data.
        selectedGenre != null -> selectedGenre
        genreStations.genre.equals("All", ignoreCase = true) -> "All"
        // Two uppercase letters are treated as a country code and shown by country name.
        isCountryCode -> com.raltaro.radio.getCountryName(genreStations.genre)
        else -> {
            // Капитализируем первую букву и добавляем остальные
            genreStations.genre.replaceFirstChar { it.uppercase() }
        }
    }

    // Подписка на изменения состояния для Navigation Switch (блокировка при буферизации)
    val playerState by radioPlayerManager.state.collectAsState()
    // Reading the player state here recomposes the section on every change to it.
    val currentStation = playerState.currentStation
    val isNavigationSwitch = playerState.isNavigationSwitch
    val isBuffering = playerState.isBuffering

    // Используем уникальный key для LazyListState, чтобы восстанавливать позицию при смене радио или возврате на страницу
    // Используем genreStations.genre и System.identityHashCode как уникальный идентификатор
    val listStateKey = remember(genreStations.genre) {
        "genre_${genreStations.genre}_${System.identityHashCode(genreStations)}"
    }
    // The key is computed once per genre, so later GenreStations objects for the same genre keep
    // the first key and therefore the same saved scroll position.
    val listState = rememberSaveable(saver = LazyListState.Saver, key = listStateKey) {
        LazyListState()
    }

    // Отслеживаем, был ли уже подгружен следующий список
    val hasTriggeredLoadMore = remember { mutableStateOf(false) }

    // Состояние для отслеживания текущей цели центрирования
    val currentCenteringTargetIndex = remember { mutableStateOf<Int?>(null) }
    val isCentering = remember { mutableStateOf(false) }

    // Флаг для отслеживания, был ли уже выполнен начальный скролл для этого жанра
    val hasInitialScrolled = remember { mutableStateOf(false) }
    // Отслеживаем последнюю станцию, которая была отцентрирована, чтобы не повторять центрирование для той же станции
    val lastCenteredStationId = remember { mutableStateOf<String?>(null) }

    // Минимальная логика для восстановления позиции
    // rememberSaveable с key автоматически восстанавливает LazyListState через Saver
    // Не вызываем явную прокрутку - позиция восстанавливается автоматически при возврате через back stack
    LaunchedEffect(genreStations.stations.size, genreStations.genre) {
        // LazyListState восстанавливается автоматически через rememberSaveable Saver
    }

    // Автоматическое центрирование текущей играющей станции при Navigation Switch
    // Только для станций, которые принадлежат этому жанру
    val stationUuid = currentStation?.stationuuid
    // This effect is keyed on the station id and the switch flag. It reads currentStation from the
    // composition that started it, and lastCenteredStationId stops the same station from being
    // centered twice.
    LaunchedEffect(stationUuid, isNavigationSwitch) {
        // Выполняем центрирование только если это navigation switch
        if (!isNavigationSwitch || currentStation == null || genreStations.stations.isEmpty()) {
            return@LaunchedEffect
        }

        // Проверяем, что текущая станция еще не была отцентрирована
        if (currentStation.stationuuid == lastCenteredStationId.value) {
            return@LaunchedEffect
        }

        // Проверяем, что текущая станция принадлежит этому жанру
        val stationIndex = genreStations.stations.indexOfFirst {
            it.stationuuid == currentStation.stationuuid
        }

        // A station outside this genre sets no target, so the buffering effect never centers it
        // here.
        if (stationIndex >= 0) {
            // Сохраняем цель центрирования
            currentCenteringTargetIndex.value = stationIndex

            // Устанавливаем флаг центрирования
            isCentering.value = true

            // Сохраняем ID станции для отслеживания
            lastCenteredStationId.value = currentStation.stationuuid

            // Минимальная задержка для стартового навигации
            delay(80)

            // Проверяем готовность LazyListState перед центрированием
            try {
                // visibleItemsInfo is empty until the row has been laid out once. The check is
                // retried once after 150 ms, and if it is still empty, centering is skipped.
                val visibleItems = listState.layoutInfo.visibleItemsInfo
                if (visibleItems.isNotEmpty()) {
                    // Выполняем центрирование сразу
                    performCentering(stationIndex, listState, sizes, deviceInfo)
                } else {
                    // Если LazyListState не готов, ждем его инициализации и пробуем еще раз
                    delay(150)
                    val visibleItemsRetry = listState.layoutInfo.visibleItemsInfo
                    if (visibleItemsRetry.isNotEmpty()) {
                        performCentering(stationIndex, listState, sizes, deviceInfo)
                    }
                }
            } catch (e: Exception) {
                // Игнорируем ошибки
            }

            // Сбрасываем флаг после центрирования
            isCentering.value = false
        }
    }

    // Автоматическое центрирование при инициализации списка (если станция уже играет и принадлежит этому жанру)
    LaunchedEffect(Unit) {
        // Выполняем центрирование только один раз при инициализации
        if (!hasInitialScrolled.value && currentStation != null && genreStations.stations.isNotEmpty()) {
            // LaunchedEffect(Unit) runs once each time the section enters composition, using the
            // station that was current at that moment.
            val stationIndex = genreStations.stations.indexOfFirst {
                it.stationuuid == currentStation.stationuuid
            }

            // The station is only scrolled to when it belongs to this genre. Otherwise
            // hasInitialScrolled stays false, and the navigation-switch effect handles later
            // changes.
            if (stationIndex >= 0) {
                // Очень минимальная задержка только для того, чтобы LazyListState был готов
                // Это нужно только для первой инициализации, когда LazyListState еще не готов
                delay(300)

                // Центрируем станцию при инициализации
                listState.animateScrollToItem(stationIndex, 0)

                // lastCenteredStationId is set here so the navigation-switch effect does not
                // center this same station again.
                hasInitialScrolled.value = true
                // Устанавливаем lastCenteredStationId, чтобы предотвратить повторное центрирование
                lastCenteredStationId.value = currentStation.stationuuid
            }
        }
    }

    // Центрирование при изменении состояния буферизации (когда станция начинает воспроизводиться)
    LaunchedEffect(isBuffering, currentCenteringTargetIndex.value) {
        // This effect runs when buffering ends. It is skipped while the navigation-switch effect
        // is still centering. isCentering is read but is not a key, so clearing it does not rerun
        // this effect.
        val targetIndex = currentCenteringTargetIndex.value

        // Если есть целевая станция и она перестала буферизоваться, выполняем центрирование
        if (!isBuffering && targetIndex != null && !isCentering.value) {
            // Минимальная задержка для стабильности
            delay(100)

            try {
                // Clearing the target below also restarts this effect, and the restarted run
                // returns at once because the target is null.
                performCentering(currentCenteringTargetIndex.value!!, listState, sizes, deviceInfo)
            } catch (e: Exception) {
                // Игнорируем ошибки
            }

            // Сбрасываем цель после центрирования
            currentCenteringTargetIndex.value = null
        }
    }

    // Константы для оптимизации - используем compose size адаптацию
    val smallSpacing = 4

    // Оптимизируем вычисление названия жанра - только пересчитываем при изменении
    val genreTitle = remember(genreStations.genre, title) {
        // This is only rebuilt when the genre or the title changes. The lambda keeps the
        // genreStations object from that moment.
        derivedStateOf {
            displayGenre(genreStations)
        }
    }

    // Оптимизируем вычисление количества станций - только при изменении
    val stationCount = remember(genreStations.stations.size) {
        // This is only rebuilt when the number of stations changes.
        derivedStateOf {
            countStations(genreStations)
        }
    }

    // Оптимизируем проверки - вычисляем только один раз
    val isCountryReset = remember(genreStations.genre, isCountryGenre) {
        // The lambda is a key, so a new lambda instance makes this check run again.
        if (isCountryGenre != null) {
            isCountryGenre(genreStations.genre)
        } else false
    }

    // Заголовок секции
    Row(
        modifier = Modifier
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Левая часть: флаг и подпись (если код страны) или просто заголовок жанра (если не код страны)
        Row(
            horizontalArrangement = Arrangement.spacedBy(sizes.dp(8)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The code is always exactly two uppercase letters, so it maps directly to a flag file
            // name. The uppercase code is the fallback if the image fails to load.
            if (isCountryCode) {
                // Флаг страны через CachedImage
                // Используем код страны в нижнем регистре для пути к флагу
                val countryCodeLowercase = genreStations.genre.lowercase(Locale.ROOT)
                // The code is lowercased with Locale.ROOT so the file name does not depend on the
                // device locale.
                val flagUrl =
                    "file:///android_asset/flags/$countryCodeLowercase.png"

                CachedImage(
                    url = flagUrl,
                    contentDescription = genreStations.genre,
                    modifier = Modifier
                        .size(sizes.dp(24))
                        .clip(RoundedCornerShape(sizes.dp(4))),
                    defaultText = genreStations.genre.uppercase(Locale.ROOT),
                    showLoading = false
                )

                // Подпись рядом с флагом
                Text(
                    text = genreIconStr,
                    color = AppColors.primary,
                    fontSize = sizes.sp(14),
                    fontWeight = FontWeight.Medium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            } else {
                // Просто заголовок жанра (не код страны)
                val currentGenreTitle = genreTitle.value
                Text(
                    text = currentGenreTitle,
                    color = AppColors.primary,
                    fontSize = sizes.sp(16),
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(start = sizes.dp(8))
                )
            }

            // Кнопка сброса жанра
            if (showReset && isCountryGenre != null && onGenreReset != null) {
                // The reset button needs all three of showReset, isCountryGenre and onGenreReset.
                IconButton(
                    onClick = { notifyGenreSelected(genreStations, onGenreReset) },
                    modifier = Modifier.size(sizes.dp(28))
                ) {
                    ResetIcon(isCountryReset, sizes)
                }
            }
        }

        // Правая часть: количество станций и кнопка закрытия
        Row(
            horizontalArrangement = Arrangement.spacedBy(sizes.dp(smallSpacing)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // No count is shown for an empty list. The Russian text uses one fixed plural form for
            // every number.
            if (stationCount.value > 0) {
                val countText =
                    if (useRussianPlural) "${stationCount.value} станций" else stringResource(
                        R.string.stations_count,
                        stationCount.value
                    )
                Text(
                    text = countText,
                    color = AppColors.onSurfaceVariant,
                    fontSize = sizes.sp(14)
                )
            }

            // Close button
            if (genreStations.stations.isNotEmpty()) {
                // The close button is hidden when the genre has no stations.
                IconButton(
                    onClick = { notifyGenreChosen(genreStations, onResetGenre) },
                    modifier = Modifier.size(sizes.dp(32))
                ) {
                    FavoriteIcon(useRussianPlural, sizes)
                }
            }
        }
    }

    // Подгрузка следующей страницы при прокрутке к концу списка
    LaunchedEffect(
        listState,
        genreStations.hasMore,
        genreStations.isLoading,
        genreStations.currentPage
    ) {
        // Не запускаем автоматическое продолжение, если станций нет
        if (genreStations.stations.isEmpty()) {
            // An empty list never triggers loading more.
            return@LaunchedEffect
        }

        // Пропускаем, если уже был вызван onLoadMore для этого списка
        if (hasTriggeredLoadMore.value) {
            return@LaunchedEffect
        }

        // This polling loop runs until one of the effect keys changes or the section leaves
        // composition. The stations list size is not a key, so a list that starts empty is only
        // polled again after hasMore, isLoading or currentPage changes.
        while (true) {
            delay(300) // Проверяем каждые 300ms

            // Пропускаем, если уже был вызван onLoadMore
            if (hasTriggeredLoadMore.value) {
                continue
            }

            val layoutInfo = listState.layoutInfo
            val visibleItemsInfo = layoutInfo.visibleItemsInfo
            // This is -1 when nothing has been laid out yet.
            val lastVisibleIndex = visibleItemsInfo.lastOrNull()?.index ?: -1
            val totalItems = genreStations.stations.size
            // With 20 stations, the condition holds once the last visible index reaches 18. With
            // no items laid out, lastVisibleIndex is -1, which only passes when there are 0 or 1
            // stations.
            val isAtEndOfList = lastVisibleIndex >= totalItems - 2
            val canLoadMore = genreStations.hasMore
            val notLoading = !genreStations.isLoading
            val hasItems = totalItems > 0

            // Проверяем, что все условия выполнены
            if (isAtEndOfList && canLoadMore && notLoading && hasItems) {
                // The flag is set before onLoadMore runs so the next poll cannot call it again for
                // the same page. It is cleared after one second, and the other conditions are
                // checked again on the next poll.
                hasTriggeredLoadMore.value = true

                try {
                    // Вызываем onLoadMore для текущей страницы
                    onLoadMore?.invoke(genreStations.genre, genreStations.currentPage)

                    // Задержка перед следующим вызовом
                    delay(1000)
                } finally {
                    hasTriggeredLoadMore.value = false
                }
            }
        }
    }

    // Высота ряда: для landscape 65dp, для portrait 80dp
    val rowHeight =
        if (deviceInfo.isLandscape) sizes.dp(65) else sizes.dp(80)

    // Горизонтальный список станций жанра
    LazyRow(
        state = listState,
        contentPadding = PaddingValues(horizontal = sizes.dp(8)),
        horizontalArrangement = Arrangement.spacedBy(sizes.dp(12))
    ) {
        // The helper adds the items to this LazyListScope as its receiver.
        buildGenreRow(
            stations = genreStations,
            isFavorite = isCountryCode,
            onLoadMore = onLoadMore,
            compact = useRussianPlural,
            sizes = sizes,
            onStationClick = onStationClick,
            isPlaying = showAllStations,
            currentStation = currentStation,
            deviceInfo = deviceInfo
        )
    }
}

// Секция жанра экрана всех жанров: воспроизведение ставит станции секции в плейлист навигации,
// сброс открывает диалог подтверждения экрана. The rows themselves are GenreSectionOptimized.
@Composable
fun GenreSection(
    genre: GenreStations,
    parentGenre: String?,
    isSubGenre: Boolean = false,
    isFavorite: Boolean = false,
    onFavoriteToggle: () -> Unit = {},
    viewModeState: MainViewModel.SubGenreViewMode? = null,
    viewModel: MainViewModel,
    radioPlayerManager: RadioPlayerManager,
    isCountryMode: Boolean,
    onGenreClick: ((String, Int) -> Unit)?,
    selectedCategory: String?,
    useRussianStrings: Boolean,
    sizes: AdaptedSizes,
    deviceInfo: DeviceInfo,
    onResetClick: (String, String?, String?) -> Unit
) {
    val onPlayStation = remember(genre, isCountryMode, viewModel, radioPlayerManager) {
        SecondaryStationPlaybackHandler(genre, isCountryMode, viewModel, radioPlayerManager)
    }
    if (isSubGenre) {
        // Sub-genres can be marked as favourites
        IconButton(onClick = onFavoriteToggle, modifier = Modifier.size(sizes.dp(28))) {
            FavoriteIcon(isFavorite, sizes)
        }
    }
    GenreSectionOptimized(
        genreStations = genre,
        title = selectedCategory,
        selectedGenre = parentGenre,
        onStationClick = onPlayStation,
        onLoadMore = onGenreClick,
        onResetGenre = { onResetClick(it, parentGenre, null) },
        useRussianPlural = useRussianStrings,
        showReset = isCountryMode,
        isCountryGenre = { it.length == 2 && it.all { c -> c.isLetter() && c.isUpperCase() } },
        onGenreReset = { onResetClick(it, parentGenre, it) },
        showAllStations = viewModeState != MainViewModel.SubGenreViewMode.LIST,
        sizes = sizes,
        deviceInfo = deviceInfo,
        radioPlayerManager = radioPlayerManager
    )
}
