/*
 * Full-screen dialog for editing favorites. It copies the list into local state, and
 * FullscreenEditItemContent draws and reorders the rows through the drag and selection states
 * created here. The top actions select or clear every row and delete the checked ones. Deletions
 * reach RadioPlayerManager at once, while the new order is sent through reorderFavorites only when
 * the editor closes, by its close button or by dismissing the dialog. useRussianStrings swaps
 * every label for a fixed Russian string in place of a resource.
 */
package com.raltaro.radio

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.raltaro.radio.data.RadioStation

/**
 * Редактор избранного на весь экран: порядок перетаскиванием, удаление отмеченных.
 * Close saves the order through the player, which the lists, the car and the playlist read.
 */
@Composable
fun FullscreenEditScreen(
    favoritesList: List<RadioStation>,
    currentStation: RadioStation?,
    radioPlayerManager: RadioPlayerManager,
    useRussianStrings: Boolean,
    onClose: () -> Unit
) {
    val sizes = rememberAdaptedSizes()
    val context = LocalContext.current
    // Seeded from favoritesList only on first composition. After that, drags and deletions change
    // this copy, and its order is what close saves.
    val stations = remember { mutableStateOf(favoritesList) }
    // Holds stationuuids rather than indexes, so a selection stays on the same stations when rows
    // move.
    val selectedToDelete = remember { mutableStateOf(emptySet<String>()) }
    // Null when no row is being dragged. It is shared with FullscreenEditItemContent together with
    // dragOffsetY.
    val draggedIndex = remember { mutableStateOf<Int?>(null) }
    val dragOffsetY = remember { mutableStateOf(0f) }
    // A card is 64 dp high with 8 dp between cards.
    val itemHeightPx = with(LocalDensity.current) { (sizes.dp(64) + sizes.dp(8)).toPx() }
    val items = stations.value
    // False for an empty list, so the toggle then offers select-all. With three stations and two
    // checked it is also false, and pressing the toggle checks all three.
    val allSelected = items.isNotEmpty() && items.all { it.stationuuid in selectedToDelete.value }
    val itemContent = FullscreenEditItemContent(
        items, currentStation, sizes.dp(64), itemHeightPx, sizes, 1f, selectedToDelete, draggedIndex,
        dragOffsetY, stations, sizes.dp(24), sizes.dp(40), sizes.sp(15), useRussianStrings,
        if (useRussianStrings) "Сейчас" else stringResource(R.string.now), sizes.sp(12),
        if (useRussianStrings) "Сейчас играет" else stringResource(R.string.now_playing)
    )
    // Filled in with String.format, using the number of removed stations, when the delete action
    // runs.
    val deletedFormat = if (useRussianStrings) "Удалено: %d" else stringResource(R.string.deleted_count)
    // Back closes the editor as its close button does, saving the order.
    val close = {
        radioPlayerManager.reorderFavorites(stations.value.map { it.stationuuid })
        onClose()
    }

    // usePlatformDefaultWidth = false lets the frame span the screen width, and
    // decorFitsSystemWindows = false lets it draw under the system bars. Dismissal runs close, so
    // it saves the order too.
    Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        // The delete action calls removeFromFavorites for each checked uuid, drops those stations
        // from the local list, clears the selection and shows the count. It is disabled while
        // nothing is checked, so the toast never reports zero.
        EditorFrame(
            if (useRussianStrings) "Редактировать избранное" else stringResource(R.string.edit_favorites_title),
            sizes, useRussianStrings, close,
            actions = {
                TextButton(onClick = {
                    selectedToDelete.value = if (allSelected) emptySet() else items.map { it.stationuuid }.toSet()
                }) {
                    // The allSelected cases are checked first, so the deselect label wins in
                    // either language.
                    Text(
                        when {
                            allSelected && useRussianStrings -> "Снять все"
                            allSelected -> stringResource(R.string.deselect_all)
                            useRussianStrings -> "Выбрать все"
                            else -> stringResource(R.string.select_all)
                        },
                        color = AppColors.primary
                    )
                }
                IconButton(
                    onClick = {
                        val selected = selectedToDelete.value
                        selected.forEach { radioPlayerManager.removeFromFavorites(it) }
                        stations.value = stations.value.filter { it.stationuuid !in selected }
                        selectedToDelete.value = emptySet()
                        Toast.makeText(context, deletedFormat.format(selected.size), Toast.LENGTH_SHORT).show()
                    },
                    enabled = selectedToDelete.value.isNotEmpty()
                ) {
                    Icon(Icons.Default.Delete, if (useRussianStrings) "Удалить" else stringResource(R.string.delete), tint = AppColors.error)
                }
            }
        ) {
            LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(sizes.dp(8))) {
                // Rows are keyed by stationuuid, which must be unique in the list because Compose
                // requires unique keys. The key keeps each row's state with its station while rows
                // move.
                items(items.size, key = { items[it].stationuuid }) { index ->
                    itemContent(this, index)
                }
            }
        }
    }
}
