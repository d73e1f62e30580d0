/*
 * Full-screen genre editor, plus the frame that both editors share. GenreEditScreen builds one
 * ordered item list: countries first, then enabled genres in saved order, then the rest disabled.
 * GenreItemContent changes that list through shared drag state. Done sends the enabled non-country
 * genres to onSave in list order, while reset and close only call their callbacks.
 * updateEnabledList rewrites the same state from a list of ids and keeps countries in front.
 */
package com.raltaro.radio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

/**
 * Редактор жанров: включение, порядок (перетаскивание после долгого нажатия) и сброс.
 * Страны (двухбуквенные коды) показываются первыми и не переключаются.
 */
@Composable
fun GenreEditScreen(
    stationsByGenre: List<GenreStations>,
    allGenres: List<String>,
    activeGenres: List<String>,
    genreOrder: List<String>,
    onSave: (List<String>) -> Unit,
    onReset: () -> Unit,
    onDismiss: () -> Unit,
    useRussianStrings: Boolean
) {
    val sizes = rememberAdaptedSizes()
    // Built once while the screen stays composed. Later changes to the parameters do not rebuild
    // the list.
    val genreItems = remember {
        // Countries come from both the loaded sections and the active list, without duplicates, so
        // a country that has stations shows even when it is not active.
        val countries = (stationsByGenre.map { it.genre } + activeGenres).filter { isCountryTag(it) }.distinct()
        // Saved order comes first, and distinct keeps the first occurrence. For example,
        // genreOrder [Rock, Pop, Jazz] with activeGenres [Pop, News, Rock] gives [Rock, Pop,
        // News]; Jazz is left out because it is not active.
        val enabled = (genreOrder.filter { it in activeGenres } + activeGenres).filter { !isCountryTag(it) }.distinct()
        // Genres in allGenres that are neither enabled nor countries follow as disabled items.
        mutableStateOf(
            countries.map { GenreItem(it, true, true) } +
                enabled.map { GenreItem(it, true) } +
                allGenres.filter { it !in enabled && !isCountryTag(it) }.distinct().map { GenreItem(it, false) }
        )
    }
    val draggedIndex = remember { mutableStateOf<Int?>(null) }
    val dragOffsetY = remember { mutableStateOf(0f) }
    // A card is 64 dp high with 8 dp between cards.
    val itemHeightPx = with(LocalDensity.current) { (sizes.dp(64) + sizes.dp(8)).toPx() }
    val items = genreItems.value
    // GenreItemContent receives the state itself along with the drag state, so any write it makes
    // to genreItems recomposes this list.
    val itemContent = GenreItemContent(items, sizes, itemHeightPx, draggedIndex, dragOffsetY, genreItems)

    // Closing calls onDismiss only. Edits reach onSave solely through Done.
    EditorFrame(if (useRussianStrings) "Жанры" else stringResource(R.string.genres), sizes, useRussianStrings, onDismiss) {
        LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(sizes.dp(8))) {
            items(items.size, GenreItemKeyFunction({ _, item -> item.name }, items), GenreItemTypeFunction(items)) { index ->
                itemContent(this, index)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(sizes.dp(8))) {
            // onReset is called as is; this screen's own list is left unchanged by the call.
            OutlinedButton(onClick = onReset, modifier = Modifier.weight(1f)) {
                Text(if (useRussianStrings) "Сбросить" else stringResource(R.string.reset))
            }
            Button(
                onClick = { onSave(getGenreOrderList(genreItems)) },
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(containerColor = AppColors.primary)
            ) {
                Text(if (useRussianStrings) "Готово" else stringResource(R.string.done))
            }
        }
    }
}

/** A full-screen editor: its title, the actions beside it and a close button, then its content. */
@Composable
fun EditorFrame(
    title: String,
    sizes: AdaptedSizes,
    useRussianStrings: Boolean,
    onClose: () -> Unit,
    actions: @Composable RowScope.() -> Unit = {},
    content: @Composable ColumnScope.() -> Unit
) {
    Surface(modifier = Modifier.fillMaxSize(), color = AppColors.background) {
        Column(modifier = Modifier.fillMaxSize().padding(sizes.dp(16)), verticalArrangement = Arrangement.spacedBy(sizes.dp(12))) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The title's weight(1f) takes the free width, which pushes the actions and the
                // close button to the end of the row.
                Text(
                    text = title,
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    fontSize = sizes.sp(20),
                    fontWeight = FontWeight.Bold
                )
                actions()
                IconButton(onClick = onClose) {
                    Icon(Icons.Default.Close, if (useRussianStrings) "Закрыть" else stringResource(R.string.close), tint = Color.White)
                }
            }
            // content runs in the frame's ColumnScope. That is what lets each editor give its
            // LazyColumn weight(1f), so it fills the height left below the header and, for genres,
            // above the button row.
            content()
        }
    }
}

// Two upper-case letters name a country, as MainViewModel takes them.
private fun isCountryTag(tag: String) = tag.length == 2 && tag.all { it.isLetter() && it.isUpperCase() }

/**
 * Enabled genres (countries aside) in list order: the order that is saved.
 */
fun getGenreOrderList(genreItems: MutableState<List<GenreItem>>): List<String> =
    genreItems.value.filter { it.isEnabled && !it.isCountryCode }.map { it.genreID }

/**
 * Enables exactly the genres in listOfIDs, placed in that order after the countries; the others
 * follow, disabled, in their present order.
 */
fun updateEnabledList(genreItems: MutableState<List<GenreItem>>, listOfIDs: List<String>) {
    // Example: [US country, Rock on, Pop on, Jazz off] with listOfIDs [Jazz, Rock] becomes [US,
    // Jazz on, Rock on, Pop off].
    val items = genreItems.value
    // An id with no matching item, or one that matches only a country, is dropped, so listOfIDs
    // cannot enable a country or add a new genre.
    val enabled = listOfIDs.mapNotNull { id -> items.firstOrNull { it.genreID == id && !it.isCountryCode } }
    // Countries keep their place and state. A genre that was on but is missing from listOfIDs is
    // turned off.
    genreItems.value = items.filter { it.isCountryCode } +
        enabled.map { it.copy(isEnabled = true) } +
        items.filter { !it.isCountryCode && it.genreID !in listOfIDs }.map { it.copy(isEnabled = false) }
}
