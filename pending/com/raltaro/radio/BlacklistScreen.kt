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

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BlacklistScreen(
    radioPlayerManager: RadioPlayerManager,
    onBack: () -> Unit,
    extended: Boolean = false
) {
    val sizes = rememberAdaptedSizes()
    // This context is used only for the toasts shown after add, remove and clear.
    val context = LocalContext.current
    // Coroutines launched from this scope are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val blacklistManager = radioPlayerManager.blacklistManager
    // collectAsState recomposes this screen whenever the manager emits a new list. After an add,
    // remove or clear, the UI therefore follows the manager's state with no local copy to update.
    val blacklist by blacklistManager.blacklist.collectAsState()
    var showAddDialog by remember { mutableStateOf(false) }
    var newTrackName by remember { mutableStateOf("") }
    var showClearDialog by remember { mutableStateOf(false) }
    var searchQuery by remember { mutableStateOf("") }
    val listState = rememberLazyListState()
    
    // Фильтруем список треков на лету для мгновенного поиска
    val filteredBlacklist = remember(blacklist, searchQuery) {
        // isBlank means a whitespace-only query shows the whole list. So the no-results panel
        // below cannot appear for such a query, because this branch is only reached when the
        // blacklist has entries.
        if (searchQuery.isBlank()) {
            blacklist
        } else {
            blacklist.filter { 
                // The match is a case-insensitive substring test. For example, "abc" matches
                // "xABCy".
                it.contains(searchQuery, ignoreCase = true)
            }
        }
    }

    // String resources
    val screenTitle = stringResource(R.string.blacklist_screen_title)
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

    Scaffold(
        topBar = {
            SettingsScreenHeaderBar(
                title = screenTitle,
                onBack = onBack,
                actions = {
                    // Count badge
                    if (blacklist.isNotEmpty()) {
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
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(paddingValues),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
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
                    
                    sizes.Text(
                        text = hintText,
                        style = MaterialTheme.typography.bodyMedium,
                        color = Color(0xFFCCCCCC),
                        modifier = Modifier.padding(horizontal = sizes.spacing(32)),
                        textAlign = TextAlign.Center
                    )
                }
            } else {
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
                        leadingIcon = { sizes.Icon(Icons.Default.Search, contentDescription = clearLabel, tint = AppColors.textSecondary, modifier = Modifier.size(sizes.dp(20))) },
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
                            Text(
                                text = noResultsFormat.format(searchQuery),
                                style = MaterialTheme.typography.bodyMedium,
                                color = AppColors.textSecondary,
                                textAlign = TextAlign.Center
                            )
                            Spacer(modifier = Modifier.height(sizes.spacing(8)))
                            TextButton(
                                onClick = { searchQuery = "" }
                            ) {
                                Text(clearSearchLabel, color = AppColors.accent)
                            }
                        }
                    }
                    
                    // In extended mode only the bare number is shown. Otherwise the localized
                    // format receives the total size as its single argument, never the filtered
                    // count.
                    val totalCount = if (extended) "${blacklist.size}" else totalTracksLabel.format(blacklist.size)
                    sizes.Text(
                        text = if (extended) "📋 $totalCount" else totalCount,
                        style = MaterialTheme.typography.labelLarge,
                        color = if (extended) Color(0xFF0090FF) else AppColors.textSecondary,
                        modifier = Modifier.padding(vertical = sizes.spacing(8))
                    )

                    LazyColumn(
                        state = listState,
                        modifier = Modifier
                            .fillMaxWidth()
                            .scrollFadingEdge(listState, 60.dp),
                        verticalArrangement = Arrangement.spacedBy(sizes.spacing(4)),
                        contentPadding = PaddingValues(bottom = sizes.spacing(80))
                    ) {
                        // Keys are positions in the full blacklist, not in the filtered list, so a
                        // row keeps its key while the search narrows or widens. LazyColumn
                        // requires unique keys, so this relies on every entry in the blacklist
                        // being distinct.
                        items(filteredBlacklist, key = { blacklist.indexOf(it) }) { track ->
                            val originalIndex = blacklist.indexOf(track)
                            BlacklistTrackItem(
                                track = track,
                                index = originalIndex,
                                sizes = sizes,
                                onRemove = {
                                    scope.launch {
                                        // The toast is shown only after removeFromBlacklist
                                        // returns. It uses the captured track rather than any
                                        // state, so the text stays correct even after the row
                                        // disappears.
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
                    Spacer(modifier = Modifier.padding(top = sizes.spacing(12)))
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
                        if (newTrackName.isNotEmpty()) {
                            // newTrackName is read again after addToBlacklist suspends. The dialog
                            // stays open and the field keeps its text until the add finishes, so
                            // the toast shows the same name that was added.
                            scope.launch {
                                blacklistManager.addToBlacklist(newTrackName)
                                val displayText = addedFormat.format(newTrackName)
                                android.widget.Toast.makeText(context, displayText, android.widget.Toast.LENGTH_SHORT).show()
                                // The draft is cleared before the dialog closes, so the next
                                // opening starts with an empty field.
                                newTrackName = ""
                                showAddDialog = false
                            }
                        }
                    },
                    enabled = newTrackName.isNotEmpty(),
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
                            // The dialog closes only after clearBlacklist returns. The toast is
                            // shown after the dialog closes.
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
