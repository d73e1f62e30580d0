/*
 * Shows and edits the blacklist of track names held by the radio player's blacklist manager.
 * BlacklistScreen collects the manager's list as Compose state and filters it by a search query
 * held on screen. It renders either an empty state or a search field, a total count and a lazy
 * list of BlacklistItem rows. Adding, removing and clearing are launched as coroutines on the
 * manager, each followed by a Toast; dialog flags and typed text live in remembered state. The
 * smaller helpers share that state through MutableState parameters, and their isRu or isRussian
 * flag swaps localized resources for fixed literal texts.
 */
package com.raltaro.radio

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.RemoveCircle
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.filled.Block
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import kotlinx.coroutines.CoroutineScope
import androidx.compose.material.icons.filled.Warning
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.filled.Close

/**
 * Entry composable of the screen. extended switches several texts and tints to fixed values and is
 * passed as isRu to every BlacklistItem, so rows and dialogs follow the same mode. onBack is only
 * forwarded to the header bar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BlacklistScreen(
    radioPlayerManager: RadioPlayerManager,
    onBack: () -> Unit,
    extended: Boolean = false
) {
    // Scaling helpers that supply every dp, sp and spacing value and the Icon and Text wrappers
    // used below.
    val sizes = rememberAdaptedSizes()
    // Captured during composition because the Toast calls run later inside launched coroutines,
    // where LocalContext cannot be read.
    val context = LocalContext.current
    // Coroutines launched from this scope are tied to the screen's composition and are cancelled
    // when it leaves, which can stop an add, remove or clear that is still running.
    val scope = rememberCoroutineScope()
    val blacklistManager = radioPlayerManager.blacklistManager
    // Recomposes the screen whenever the manager emits a new list, so the badge, count, filter and
    // list always reflect the stored blacklist without manual refresh.
    val blacklist by blacklistManager.blacklist.collectAsState()
    // Plain remember, not rememberSaveable, so dialog flags, typed name and search query start
    // over when the activity is recreated.
    var showAddDialog by remember { mutableStateOf(false) }
    var newTrackName by remember { mutableStateOf("") }
    var showClearDialog by remember { mutableStateOf(false) }
    var searchQuery by remember { mutableStateOf("") }
    val listState = rememberLazyListState()
    
    // Фильтруем список треков на лету для мгновенного поиска
    val filteredBlacklist = remember(blacklist, searchQuery) {
        // Keyed on both blacklist and searchQuery, so it recomputes only when one of them changes.
        // A blank query such as three spaces returns the whole list instead of matching on spaces.
        // A query "rock" keeps both "Rock Anthem" and "Punk ROCK" because the match ignores case.
        if (searchQuery.isBlank()) {
            blacklist
        } else {
            blacklist.filter { 
                it.contains(searchQuery, ignoreCase = true)
            }
        }
    }

    // String resources
    val screenTitle = stringResource(R.string.blacklist_screen_title)
    // Resolved once during composition so the plain values can be used later inside onClick
    // lambdas and coroutines, where stringResource cannot be called.
    val addTrackLabel = stringResource(R.string.blacklist_add_track)
    val backLabel = stringResource(R.string.back)
    val addLabel = stringResource(R.string.add)
    val clearLabel = stringResource(R.string.clear)
    val totalTracksLabel = stringResource(R.string.total_tracks)
    val emptyLabel = stringResource(R.string.empty)
    val hasEntriesLabel = stringResource(R.string.has_entries)
    val statusLabel = stringResource(R.string.status)
    val searchHint = stringResource(R.string.search_blacklist_hint)
    val blacklistEmptyText = stringResource(R.string.blacklist_empty)
    val clearSearchLabel = stringResource(R.string.clear_search)
    val addTracksHint = stringResource(R.string.add_tracks_hint)
    val addToBlacklistTitle = stringResource(R.string.add_to_blacklist)
    val enterTrackNameText = stringResource(R.string.enter_track_name)
    val trackNameLabel = stringResource(R.string.track_name)
    val cancelLabel = stringResource(R.string.cancel)
    val clearConfirmTitle = stringResource(R.string.clear_blacklist_confirm)
    val clearWarningText = stringResource(R.string.clear_blacklist_warning)
    val cannotUndoText = stringResource(R.string.action_cannot_be_undone)
    val removeConfirmTitle = stringResource(R.string.remove_from_blacklist_confirm)
    val confirmRemoveText = stringResource(R.string.confirm_remove_track)
    val removeLabel = stringResource(R.string.remove)
    // Used as format patterns with one %s for the track name when a Toast is built.
    val removedTrackText = stringResource(R.string.removed_track)
    val addedTrackText = stringResource(R.string.added_track)
    val noResultsText = stringResource(R.string.no_results_for_query)
    val showingItemsText = stringResource(R.string.showing_items)
    val blacklistClearedText = stringResource(R.string.blacklist_cleared)

    // In extended mode fixed texts replace the localized ones
    val removedFormat = if (extended) "✅ Удалено: %s" else removedTrackText
    val addedFormat = if (extended) "⛔ Добавлено: %s" else addedTrackText
    val noResultsFormat = if (extended) "По запросу \"%s\" ничего не найдено" else noResultsText
    val showingItemsFormat = if (extended) "Показано %d из %d" else showingItemsText
    val clearedText = if (extended) "\uD83D\uDDD1\uFE0F Чёрный список очищен" else blacklistClearedText

    // Scaffold whose top bar holds the count badge plus add and clear icons; the body depends on
    // whether the stored list is empty.
    Scaffold(
        topBar = {
            SettingsScreenHeaderBar(
                title = screenTitle,
                onBack = onBack,
                actions = {
                    // Count badge
                    if (blacklist.isNotEmpty()) {
                        // The badge shows the size of the whole blacklist, not the filtered count,
                        // and is left out entirely when the list is empty.
                        Surface(
                            shape = RoundedCornerShape(12.dp),
                            color = AppColors.accent.copy(alpha = 0.2f),
                            modifier = Modifier.padding(end = sizes.spacing(8))
                        ) {
                            Text(
                                text = "${blacklist.size}",
                                modifier = Modifier.padding(horizontal = sizes.spacing(8), vertical = sizes.spacing(4)),
                                style = MaterialTheme.typography.labelSmall,
                                color = AppColors.accent,
                                fontSize = sizes.sp(10)
                            )
                        }
                    }
                    sizes.Icon(
                        icon = Icons.Default.Add,
                        contentDescription = addLabel,
                        modifier = Modifier
                            .size(sizes.dp(24))
                            .clickable { showAddDialog = true },
                        tint = if (extended) Color(0xFF0090FF) else AppColors.accent
                    )
                    Spacer(modifier = Modifier.width(sizes.spacing(8)))
                    sizes.Icon(
                        icon = Icons.Default.Delete,
                        contentDescription = stringResource(R.string.blacklist_clear_all),
                        modifier = Modifier
                            .size(sizes.dp(24))
                            .clickable { showClearDialog = true },
                        tint = if (extended) Color(0xFF0090FF) else AppColors.error
                    )
                }
                , backContentDescription = backLabel, clearContentDescription = clearLabel
            )
        },
        content = { paddingValues ->
            if (blacklist.isEmpty()) {
                // Empty-state branch, chosen only when the stored list has no entries. The search
                // field is not composed here, but searchQuery keeps its last value and applies
                // again once entries appear.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(paddingValues),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    // Decorative icon with no content description; the text below carries the
                    // meaning.
                    sizes.Icon(
                        icon = Icons.Default.RemoveCircle,
                        contentDescription = null,
                        modifier = Modifier.size(sizes.dp(64)),
                        tint = AppColors.textSecondary
                    )
                    Spacer(modifier = Modifier.height(sizes.spacing(16)))
                    sizes.Text(
                        text = blacklistEmptyText,
                        style = MaterialTheme.typography.headlineSmall,
                        color = AppColors.textPrimary,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(modifier = Modifier.height(sizes.spacing(8)))
                    
                    // Подсказка в зависимости от режима
                    val hintText = if (extended) {
                        "🔒 Треков нет — плеер работает в обычном режиме вещания"
                    } else {
                        addTracksHint
                    }
                    
                    // The hint is centred and padded on both sides so a long hint wraps into a
                    // narrow block.
                    sizes.Text(
                        text = hintText,
                        style = MaterialTheme.typography.bodyMedium,
                        color = Color(0xFFCCCCCC),
                        modifier = Modifier.padding(horizontal = sizes.spacing(32)),
                        textAlign = TextAlign.Center
                    )
                }
            } else {
                // Non-empty branch: search field, optional no-results block, total count and the
                // list, stacked in one column.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(paddingValues)
                        .padding(horizontal = sizes.spacing(AppTheme.paddingMedium))
                ) {
                    // Строка поиска
                    androidx.compose.material3.OutlinedTextField(
                        value = searchQuery,
                        onValueChange = { searchQuery = it },
                        placeholder = { Text(searchHint, color = AppColors.textHint) },
                        leadingIcon = { sizes.Icon(Icons.Default.Search, contentDescription = searchHint, tint = AppColors.textSecondary, modifier = Modifier.size(sizes.dp(20))) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = sizes.spacing(8)),
                        shape = RoundedCornerShape(12),
                        singleLine = true,
                        colors = androidx.compose.material3.TextFieldDefaults.colors(
                            focusedContainerColor = AppColors.surface,
                            unfocusedContainerColor = AppColors.surface,
                            focusedTextColor = AppColors.textPrimary,
                            unfocusedTextColor = AppColors.textPrimary,
                            focusedIndicatorColor = AppColors.accent,
                            unfocusedIndicatorColor = Color.Transparent
                        )
                    )
                    
                    // Empty search state
                    if (filteredBlacklist.isEmpty() && searchQuery.isNotEmpty()) {
                        // Shown only when a non-empty query filters everything out. The LazyColumn
                        // below still composes, just with zero items.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(sizes.spacing(32)),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            sizes.Icon(
                                icon = Icons.Default.Search,
                                contentDescription = stringResource(R.string.blacklist_no_results),
                                modifier = Modifier.size(sizes.dp(48)),
                                tint = AppColors.textHint
                            )
                            Spacer(modifier = Modifier.height(sizes.spacing(12)))
                            // The raw query goes into the %s of the format, so typing "xyz" puts
                            // "xyz" into the message.
                            Text(
                                text = noResultsFormat.format(searchQuery),
                                style = MaterialTheme.typography.bodyMedium,
                                color = AppColors.textSecondary,
                                textAlign = TextAlign.Center
                            )
                            Spacer(modifier = Modifier.height(sizes.spacing(8)))
                            // Clearing the query makes filteredBlacklist recompute to the full
                            // list, so every entry reappears.
                            TextButton(
                                onClick = { searchQuery = "" }
                            ) {
                                Text(clearSearchLabel, color = AppColors.accent)
                            }
                        }
                    }
                    
                    // Counts the whole blacklist, not the filtered result. With 12 entries
                    // extended mode shows the bare number prefixed by an emoji; otherwise
                    // totalTracksLabel is formatted with 12.
                    val totalCount = if (extended) "${blacklist.size}" else totalTracksLabel.format(blacklist.size)
                    sizes.Text(
                        text = if (extended) "📋 $totalCount" else totalCount,
                        style = MaterialTheme.typography.labelLarge,
                        color = if (extended) Color(0xFF0090FF) else AppColors.textSecondary,
                        modifier = Modifier.padding(vertical = sizes.spacing(8))
                    )

                    // The fading edge is 60dp. The 80-step bottom padding lets the last rows
                    // scroll above the bottom of the screen instead of sitting under the fade.
                    LazyColumn(
                        state = listState,
                        modifier = Modifier
                            .fillMaxWidth()
                            .scrollFadingEdge(listState, 60.dp),
                        verticalArrangement = Arrangement.spacedBy(sizes.spacing(4)),
                        contentPadding = PaddingValues(bottom = sizes.spacing(80))
                    ) {
                        // The key is the entry's position in the unfiltered blacklist, so it stays
                        // the same while the search filter changes. For example "B" at index 1
                        // keeps key 1 whether it is shown alone or with the rest. This keeps each
                        // row's remembered dialog state attached to the same entry.
                        items(filteredBlacklist, key = { blacklist.indexOf(it) }) { track ->
                            BlacklistItem(
                                trackName = track,
                                isRu = extended,
                                sizes = sizes,
                                onRemove = {
                                    scope.launch {
                                        // The Toast comes after removeFromBlacklist returns, so a
                                        // throwing remove shows no message. The track name goes
                                        // into removedFormat's %s.
                                        blacklistManager.removeFromBlacklist(track)
                                        val displayText = removedFormat.format(track)
                                        android.widget.Toast.makeText(context, displayText, android.widget.Toast.LENGTH_SHORT).show()
                                    }
                                }
                            )
                        }
                    }
                }
            }
        }
    )

    // Диалог добавления трека
    if (showAddDialog) {
        // Add dialog. Dismissing it by tapping outside also empties newTrackName, so reopening it
        // starts with an empty field.
        AlertDialog(
            onDismissRequest = { showAddDialog = false; newTrackName = "" },
            title = {
                sizes.Text(
                    text = addToBlacklistTitle,
                    fontWeight = FontWeight.Bold
                )
            },
            text = {
                Column {
                    sizes.Text(
                        text = enterTrackNameText,
                        style = MaterialTheme.typography.bodyMedium,
                        color = AppColors.textSecondary
                    )
                    // Padding on an empty Spacer gives the 12-step gap between hint and field.
                    Spacer(modifier = Modifier.padding(top = sizes.spacing(12)))
                    // Bound to newTrackName. Every edit also re-evaluates the confirm button's
                    // enabled state below.
                    OutlinedTextField(
                        value = newTrackName,
                        onValueChange = { newTrackName = it },
                        label = { sizes.Text(trackNameLabel) },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true
                    )
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        if (newTrackName.isNotBlank()) {
                            // Repeats the enabled check inside the handler. The name is trimmed
                            // both for storage and for the Toast, so "  Song A " is stored and
                            // announced as "Song A".
                            scope.launch {
                                blacklistManager.addToBlacklist(newTrackName.trim())
                                val displayText = addedFormat.format(newTrackName.trim())
                                android.widget.Toast.makeText(context, displayText, android.widget.Toast.LENGTH_SHORT).show()
                                // The field is emptied and the dialog hidden only after the add
                                // call returns, so a throwing add leaves the dialog open with the
                                // typed text.
                                newTrackName = ""
                                showAddDialog = false
                            }
                        }
                    },
                    enabled = newTrackName.isNotBlank(),
                    colors = ButtonDefaults.buttonColors(containerColor = AppColors.accent)
                ) {
                    sizes.Text(addLabel)
                }
            },
            dismissButton = {
                OutlinedButton(
                    onClick = { showAddDialog = false; newTrackName = "" }
                ) {
                    sizes.Text(cancelLabel)
                }
            },
            shape = RoundedCornerShape(sizes.dp(20)),
            containerColor = AppColors.surface
        )
    }

    // Диалог очистки
    if (showClearDialog) {
        // Clear confirmation dialog. Neither dismiss path changes the list.
        AlertDialog(
            onDismissRequest = { showClearDialog = false },
            title = {
                sizes.Text(
                    text = clearConfirmTitle,
                    fontWeight = FontWeight.Bold
                )
            },
            text = {
                Column {
                    sizes.Text(
                        text = clearWarningText,
                        style = MaterialTheme.typography.bodyMedium,
                        color = AppColors.textSecondary
                    )
                    Spacer(modifier = Modifier.height(sizes.spacing(8)))
                    sizes.Text(
                        text = cannotUndoText,
                        style = MaterialTheme.typography.bodySmall,
                        color = AppColors.error
                    )
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        scope.launch {
                            // Order is clear, then hide the dialog, then show the Toast. If
                            // clearBlacklist throws, the dialog stays open and no message appears.
                            blacklistManager.clearBlacklist()
                            showClearDialog = false
                            android.widget.Toast.makeText(context, clearedText, android.widget.Toast.LENGTH_SHORT).show()
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = AppColors.error)
                ) {
                    sizes.Text(clearLabel)
                }
            },
            dismissButton = {
                OutlinedButton(onClick = { showClearDialog = false }) {
                    sizes.Text(cancelLabel)
                }
            },
            shape = RoundedCornerShape(sizes.dp(20)),
            containerColor = AppColors.surface
        )
    }
}

// ==========================================
// EXTRACTED UI COMPONENTS
// ==========================================

@Composable
fun RowScope.clearSearchLabel(isRu: Boolean, text: String, sizes: AdaptedSizes) {
    // Button label helper with a RowScope receiver so it can be used directly as button content.
    // With isRu set, the fixed text replaces the passed text.
    Text(
        text = if (isRu) "Очистить поиск" else text,
        fontSize = sizes.sp(14)
    )
}

/**
 * Empties the given query state; any filter derived from it then shows the full list again.
 */
fun clearSearchClick(searchText: MutableState<String>) {
    searchText.value = ""
}

/**
 * LazyListScope extension that emits one card per filtered entry plus an optional footer. Its
 * remove button calls the manager directly, with no confirmation dialog and no Toast.
 */
fun LazyListScope.blacklistItems(
    filteredList: List<String>,
    scope: CoroutineScope,
    manager: BlacklistManager,
    context: Context,
    blockedText: String,
    isRu: Boolean,
    sizes: AdaptedSizes,
    currentBlacklist: State<List<String>>,
    totalText: String
) {
    // Keys are the entry strings themselves, unlike the index keys used in BlacklistScreen.
    items(filteredList, key = { it }) { station ->
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(sizes.dp(12)),
            colors = CardDefaults.cardColors(containerColor = AppColors.surfaceVariant),
            elevation = CardDefaults.cardElevation(defaultElevation = sizes.dp(1))
        ) {
            Row(
                modifier = Modifier.padding(sizes.dp(12)).fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.weight(1f)
                ) {
                    // A 32dp box clipped with a 16dp corner radius, half its size, so the tinted
                    // background is a circle.
                    Box(
                        modifier = Modifier.size(sizes.dp(32)).clip(RoundedCornerShape(sizes.dp(16)))
                            .background(AppColors.error.copy(0.2f)),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            Icons.Default.Block,
                            contentDescription = null,
                            tint = AppColors.error,
                            modifier = Modifier.size(sizes.dp(18))
                        )
                    }
                    Spacer(Modifier.width(sizes.dp(12)))
                    Column(modifier = Modifier.weight(1f)) {
                        // One line with ellipsis, so long names never push the delete button out
                        // of the row.
                        Text(
                            text = station,
                            color = AppColors.onSurface,
                            fontSize = sizes.sp(14),
                            fontWeight = FontWeight.Medium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        Text(
                            text = if (isRu) "Заблокировано" else blockedText,
                            color = AppColors.error.copy(0.8f),
                            fontSize = sizes.sp(10)
                        )
                    }
                }
                // Removes at once in the caller's scope. The row disappears only when the
                // manager's list, and in turn filteredList, changes.
                IconButton(
                    onClick = { scope.launch { manager.removeFromBlacklist(station) } },
                    modifier = Modifier.size(sizes.dp(30))
                ) {
                    Icon(
                        Icons.Default.Delete,
                        contentDescription = null,
                        tint = AppColors.error.copy(0.8f),
                        modifier = Modifier.size(sizes.dp(18))
                    )
                }
            }
        }
    }

    // Footer showing how many entries match the search out of the whole list
    if (filteredList.size != currentBlacklist.value.size) {
        // Rendered only when the search narrows the list, meaning filteredList and the full list
        // differ in size.
        item {
            // totalText takes two %d values, first the filtered count and then the total. A
            // pattern like "%d of %d" with 3 matches out of 10 yields "3 of 10".
            Text(
                text = String.format(totalText, filteredList.size, currentBlacklist.value.size),
                color = AppColors.onSurfaceVariant.copy(0.7f),
                fontSize = sizes.sp(11),
                modifier = Modifier.fillMaxWidth().padding(vertical = sizes.dp(8))
            )
        }
    }
}

// ==========================================
// ADD TO BLACKLIST DIALOG FUNCTIONS
// ==========================================

fun resetState(showDialog: MutableState<Boolean>, stationName: MutableState<String>) {
    // Hides the add dialog and empties its name field in one call, matching what the inline
    // dismiss handlers do.
    showDialog.value = false
    stationName.value = ""
}

/**
 * Writes the field's new text into the shared state; nameFieldColumn passes every edit through
 * here.
 */
fun onNameChange(stationName: MutableState<String>, newValue: String) {
    stationName.value = newValue
}

/**
 * Despite the name, this renders a non-clickable header row with a block icon and a title.
 */
@Composable
fun addToBlacklistButton(sizes: AdaptedSizes, isRu: Boolean, uiTextDialogTitle: String) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(sizes.dp(8))
    ) {
        Icon(Icons.Default.Block, contentDescription = null, tint = AppColors.error, modifier = Modifier.size(sizes.dp(24)))
        Text(text = if (isRu) "⊘ Добавить в чёрный список" else uiTextDialogTitle, color = Color.White, fontSize = sizes.sp(18), fontWeight = FontWeight.Bold)
    }
}

/**
 * Hint text plus a single-line field bound to stationName through onNameChange. The placeholder
 * comes from TrackNamePlaceholder, and with isRu set the hint is replaced by a fixed text.
 */
@Composable
fun nameFieldColumn(sizes: AdaptedSizes, isRu: Boolean, uiTextDialogHint: String, stationName: MutableState<String>, uiTextDialogPlaceholder: String) {
    Column(verticalArrangement = Arrangement.spacedBy(sizes.dp(8))) {
        Text(text = if (isRu) "Введите название трека:" else uiTextDialogHint, color = AppColors.onSurfaceVariant, fontSize = sizes.sp(13))
        OutlinedTextField(
            value = stationName.value, onValueChange = { onNameChange(stationName, it) },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { TrackNamePlaceholder(isRu, uiTextDialogPlaceholder, sizes) },
            singleLine = true, shape = RoundedCornerShape(sizes.dp(12)),
            colors = TextFieldDefaults.colors(
                focusedTextColor = Color.White, unfocusedTextColor = Color.White,
                focusedContainerColor = AppColors.surfaceVariant, unfocusedContainerColor = AppColors.surfaceVariant,
                cursorColor = AppColors.primary,
                focusedIndicatorColor = AppColors.primary, unfocusedIndicatorColor = Color.Transparent
            )
        )
    }
}

// Placeholder shown in the track name field of the add dialog.
@Composable
private fun TrackNamePlaceholder(
    isRussian: Boolean,
    placeholderText: String,
    sizes: AdaptedSizes
) {
    // The placeholder is dimmed to 70% alpha so it reads as a hint and not as entered text.
    Text(
        text = if (isRussian) "Название трека" else placeholderText,
        color = AppColors.onSurfaceVariant.copy(alpha = 0.7f),
        fontSize = sizes.sp(14)
    )
}

// Confirm button of the add dialog; only active when a track name was entered.
@Composable
private fun AddConfirmButton(
    scope: CoroutineScope,
    manager: BlacklistManager,
    context: Context,
    source: String,
    newTrackText: MutableState<String>,
    showAddDialog: MutableState<Boolean>,
    isRussian: Boolean,
    addText: String,
    sizes: AdaptedSizes
) {
    TextButton(
        onClick = {
            if (newTrackText.value.isNotBlank()) {
                // Closing and clearing run inside the coroutine after addToBlacklist returns, so if
                // addToBlacklist throws, the dialog stays open with the text kept. The name is trimmed
                // before storing, so surrounding spaces never reach the list.
                scope.launch {
                    manager.addToBlacklist(newTrackText.value.trim())
                    newTrackText.value = ""
                    showAddDialog.value = false
                }
            }
        },
        enabled = newTrackText.value.isNotBlank()
    ) {
        // The label colour follows the same blank check as enabled, so the button looks active
        // exactly when it can be pressed.
        Text(
            text = if (isRussian) "Добавить" else addText,
            color = if (newTrackText.value.isNotBlank()) AppColors.primary else AppColors.onSurfaceVariant,
            fontSize = sizes.sp(14)
        )
    }
}

// Cancel button of the add dialog: closes it and clears the entered name.
@Composable
private fun AddCancelButton(
    showAddDialog: MutableState<Boolean>,
    newTrackText: MutableState<String>,
    isRussian: Boolean,
    cancelText: String,
    sizes: AdaptedSizes
) {
    // Closes the dialog and empties the name, so reopening it starts empty.
    TextButton(
        onClick = {
            showAddDialog.value = false
            newTrackText.value = ""
        }
    ) {
        Text(
            text = if (isRussian) "Отмена" else cancelText,
            color = AppColors.onSurfaceVariant,
            fontSize = sizes.sp(14)
        )
    }
}

/**
 * Only hides the clear confirmation; the list is not touched.
 */
private fun closeClearConfirm(showConfirmClear: MutableState<Boolean>) {
    showConfirmClear.value = false
}

/**
 * Title row of the clear confirmation: a warning icon next to a bold title, or a fixed text when
 * isRussian is set.
 */
@Composable
private fun ClearConfirmHeader(
    sizes: AdaptedSizes,
    isRussian: Boolean,
    titleText: String
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(sizes.dp(8))
    ) {
        Icon(Icons.Default.Warning, contentDescription = null, tint = AppColors.error, modifier = Modifier.size(sizes.dp(24)))
        Text(if (isRussian) "Очистить чёрный список?" else titleText, color = Color.White, fontSize = sizes.sp(18), fontWeight = FontWeight.Bold)
    }
}

/**
 * Two lines, a question and a warning. With isRussian set, both are replaced by fixed texts.
 */
@Composable
private fun ClearConfirmBody(
    sizes: AdaptedSizes,
    isRussian: Boolean,
    questionText: String,
    warningText: String
) {
    Column(verticalArrangement = Arrangement.spacedBy(sizes.dp(8)), horizontalAlignment = Alignment.Start) {
        Text(if (isRussian) "Вы уверены, что хотите удалить все треки из чёрного списка?" else questionText, color = AppColors.onSurfaceVariant, fontSize = sizes.sp(13))
        Text(if (isRussian) "Это действие нельзя отменить!" else warningText, color = AppColors.error, fontSize = sizes.sp(12), fontWeight = FontWeight.Medium)
    }
}

/**
 * Clear button of the confirmation dialog, tinted with the error colour through textButtonColors
 * to mark a destructive action.
 */
@Composable
private fun ClearButton(
    scope: CoroutineScope,
    manager: BlacklistManager,
    context: Context,
    clearedMessage: String,
    showClearDialog: MutableState<Boolean>,
    isRu: Boolean,
    clear: String,
    sizes: AdaptedSizes
) {
    TextButton(
        onClick = {
            scope.launch {
                // The click only starts the clear in the caller's scope. This handler never resets
                // showClearDialog; closing the dialog is left to ClearBlacklistJob, which receives
                // that state.
                ClearBlacklistJob(manager, context, clearedMessage, showClearDialog).clearBlacklist()
            }
        },
        colors = ButtonDefaults.textButtonColors(
            contentColor = AppColors.error
        )
    ) {
        Text(
            text = if (isRu) "Очистить" else clear,
            fontSize = sizes.sp(14)
        )
    }
}

/**
 * Shared cancel button. Besides its own caller, BlacklistItem's remove dialog uses it, and it only
 * closes the dialog it receives.
 */
@Composable
private fun CancelButton(
    showClearDialog: MutableState<Boolean>,
    isRu: Boolean,
    cancel: String,
    sizes: AdaptedSizes
) {
    TextButton(
        onClick = { showClearDialog.value = false }
    ) {
        Text(
            text = if (isRu) "Отмена" else cancel,
            color = AppColors.onSurfaceVariant,
            fontSize = sizes.sp(14)
        )
    }
}

/**
 * One blacklist row. Tapping the card opens a remove confirmation, and onRemove runs only when
 * that confirmation is accepted. Each row keeps its own dialog flag, which the screen's lazy keys
 * keep attached to the same entry.
 */
@Composable
fun BlacklistItem(
    trackName: String,
    onRemove: () -> Unit,
    isRu: Boolean = false,
    sizes: AdaptedSizes
) {
    // Per-row flag: several rows can each hold their own state, but only rows that were tapped
    // show a dialog.
    val showDialog = remember { mutableStateOf(false) }
    // Resolved here because the dialog parts take plain strings and are called from lambdas.
    val cancel = stringResource(R.string.cancel)
    val remove = stringResource(R.string.remove)
    val removeConfirm = stringResource(R.string.remove_from_blacklist_confirm)
    val confirmRemoveTrack = stringResource(R.string.confirm_remove_track)

    // Tapping the entry opens a confirmation dialog before the track is removed
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { showDialog.value = true },
        shape = RoundedCornerShape(sizes.dp(12)),
        colors = CardDefaults.cardColors(
            containerColor = AppColors.surfaceVariant
        )
    ) {
        // showDialog is passed in as the state that the close icon's handler gives to
        // setBlacklistFlag with true. The label remove becomes that icon's content description.
        BlacklistItemContent(sizes, trackName, showDialog, isRu, remove)
    }

    // Confirm, cancel, title and text are all built from this row's trackName and the same flag.
    if (showDialog.value) {
        AlertDialog(
            onDismissRequest = { showDialog.value = false },
            confirmButton = {
                BlacklistItemConfirm(trackName, onRemove, showDialog, isRu, remove, sizes)
            },
            dismissButton = {
                CancelButton(showDialog, isRu, cancel, sizes)
            },
            title = {
                BlacklistItemTitle(sizes, isRu, removeConfirm)
            },
            text = {
                BlacklistItemText(sizes, isRu, confirmRemoveTrack, trackName)
            },
            shape = RoundedCornerShape(sizes.dp(20)),
            containerColor = AppColors.surface
        )
    }
}

// Confirm button of the remove dialog: closes it, then removes the track.
@Composable
private fun BlacklistItemConfirm(
    trackName: String,
    onRemove: () -> Unit,
    showDialog: MutableState<Boolean>,
    isRu: Boolean,
    remove: String,
    sizes: AdaptedSizes
) {
    // Hides the dialog before calling onRemove. In BlacklistScreen, onRemove only launches a
    // coroutine, so the click returns at once and the row leaves when the list updates.
    TextButton(
        onClick = {
            showDialog.value = false
            onRemove()
        },
        colors = ButtonDefaults.textButtonColors(contentColor = AppColors.error)
    ) {
        Text(text = if (isRu) "Удалить" else remove, fontSize = sizes.sp(14))
    }
}

@Composable
private fun BlacklistItemTitle(sizes: AdaptedSizes, isRu: Boolean, removeConfirm: String) {
    // With isRu set, the fixed title replaces the resource text.
    Text(
        text = if (isRu) "Удалить из чёрного списка?" else removeConfirm,
        color = Color.White,
        fontSize = sizes.sp(18),
        fontWeight = FontWeight.Bold
    )
}

// confirmRemoveTrack takes the track name as its one argument.
@Composable
private fun BlacklistItemText(sizes: AdaptedSizes, isRu: Boolean, confirmRemoveTrack: String, trackName: String) {
    // With a pattern like "Remove %s?" and track "Song A", the else branch shows "Remove Song A?".
    // The isRu branch puts the name into a fixed sentence instead.
    Text(
        text = if (isRu) "Удалить «$trackName» из чёрного списка?" else confirmRemoveTrack.format(trackName),
        color = AppColors.onSurfaceVariant,
        fontSize = sizes.sp(13)
    )
}

/**
 * Fades the list's top and bottom edges over edgeHeight while there is more to scroll that way.
 */
fun Modifier.scrollFadingEdge(state: LazyListState, edgeHeight: Dp): Modifier = this
    .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
    .drawWithContent {
        // The list is drawn first, and the rectangles below then act as alpha masks over it. DstIn
        // keeps the drawn pixels only where the gradient is opaque. The Offscreen layer makes this
        // blend apply to the list's own layer rather than to whatever lies behind it.
        drawContent()
        // Converts the edge height to pixels with the current density; 60dp at a density of 2
        // gives 120px.
        val edge = edgeHeight.toPx()
        // The top fade runs only while earlier items exist. Alpha goes from 0 at the top to full
        // at the edge height, so content near the top fades out.
        if (state.canScrollBackward) {
            drawRect(Brush.verticalGradient(listOf(Color.Transparent, Color.Black), 0f, edge), size = Size(size.width, edge), blendMode = BlendMode.DstIn)
        }
        // The bottom fade mirrors the top one over the last edge pixels and runs only while there
        // is more to scroll forward.
        if (state.canScrollForward) {
            drawRect(
                Brush.verticalGradient(listOf(Color.Black, Color.Transparent), size.height - edge, size.height),
                topLeft = Offset(0f, size.height - edge),
                size = Size(size.width, edge),
                blendMode = BlendMode.DstIn
            )
        }
    }

/**
 * Row content of a blacklist card. Despite their names, isBlacklisted receives the row's dialog
 * flag, isRemoveMode the isRu flag and mode the remove label. The ColumnScope receiver comes from
 * being called inside Card content.
 */
@Composable
private fun ColumnScope.BlacklistItemContent(sizes: AdaptedSizes, name: String, isBlacklisted: MutableState<Boolean>, isRemoveMode: Boolean, mode: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(sizes.dp(12)),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the icon and name all width left over after the close button, so names
        // wrap up to two lines and then end in an ellipsis.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(sizes.dp(12)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Unlike the circular badge in blacklistItems, this one is a square with 8dp rounded
            // corners.
            Box(
                modifier = Modifier
                    .size(sizes.dp(32))
                    .background(
                        AppColors.error.copy(alpha = 0.2f),
                        RoundedCornerShape(sizes.dp(8))
                    ),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.Default.Block,
                    contentDescription = null,
                    tint = AppColors.error,
                    modifier = Modifier.size(sizes.dp(16))
                )
            }
            Text(
                text = name,
                color = Color.White,
                fontSize = sizes.sp(14),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
        // Clicks here go through onBlockClick with the row's flag state.
        IconButton(
            onClick = { onBlockClick(name, isBlacklisted) },
            modifier = Modifier.size(sizes.dp(32))
        ) {
            RemoveIconContent(isRemoveMode, mode, sizes)
        }
    }
}

/**
 * Passes true to setBlacklistFlag for the given state; name is not read here.
 */
private fun onBlockClick(name: String, isBlacklisted: MutableState<Boolean>) {
    setBlacklistFlag(isBlacklisted, true)
}

/**
 * With isRemoveMode set, a fixed literal replaces mode as the content description; the visible
 * icon is the same either way.
 */
@Composable
private fun RemoveIconContent(isRemoveMode: Boolean, mode: String, sizes: AdaptedSizes) {
    Icon(
        Icons.Default.Close,
        contentDescription = if (isRemoveMode) "Удалить" else mode,
        tint = AppColors.onSurfaceVariant,
        modifier = Modifier.size(sizes.dp(18))
    )
}

/**
 * Counterpart of onBlockClick: passes false to setBlacklistFlag for the given state.
 */
private fun onUnblockClick(isBlacklisted: MutableState<Boolean>) {
    setBlacklistFlag(isBlacklisted, false)
}
