/*
 * Builds the Compose UI of a screen that lists blocked tracks: a top bar with back, add and
 * clear-all actions, a summary card, a search field, and either an empty-state message or the list
 * of entries. State is hoisted to the caller as MutableState and State objects. The bar and
 * content only read that state or set flags such as the add and clear-all dialog switches, so the
 * caller owns whatever those flags trigger. The full blocked list in blockedItems feeds the count,
 * the status and the search field's visibility, while the separate list parameter decides whether
 * the empty state or the rows are drawn.
 */
package com.raltaro.radio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldDefaults
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.VerticalDivider

/**
 * Writes the flag straight through, so any composable that read this state during composition is
 * recomposed. This is how the bar's buttons open dialogs held by the caller.
 */
internal fun setBlacklistFlag(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}


/**
 * Reading value inside a composable subscribes that composable to later changes of the query.
 */
private fun blacklistStringValue(state: MutableState<String>): String {
    return state.value
}

/**
 * The same read-and-subscribe helper for the blocked list; callers use it to show or hide parts of
 * the screen as entries come and go.
 */
private fun blacklistEntries(state: State<List<String>>): List<String> = state.value
// ── Top Bar ──────────────────────────────────────────────────────────────
// With isRussian set, the built-in Russian labels are shown instead of the given strings.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BlacklistTopBar(
    sizes: AdaptedSizes,
    isRussian: Boolean,
    labelBlacklist: String,
    onBack: () -> Unit,
    cdBack: String,
    showAddDialog: MutableState<Boolean>,
    cdAdd: String,
    blacklist: State<List<String>>,
    showClearAllDialog: MutableState<Boolean>,
    cdClearAll: String
) {
    // Colours come from AppColors: a surface container, a white title and icons, and the error
    // tint on the block icon and the clear-all action.
    TopAppBar(
        title = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(sizes.dp(2)),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Default.Block, contentDescription = null, modifier = Modifier.size(sizes.dp(24)), tint = AppColors.error)
                Text(
                    if (isRussian) "Чёрный список" else labelBlacklist,
                    color = Color.White, fontSize = sizes.sp(20), fontWeight = FontWeight.Bold
                )
            }
        },
        navigationIcon = {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, if (isRussian) "Назад" else cdBack, modifier = Modifier.size(sizes.dp(24)), tint = Color.White)
            }
        },
        actions = {
            IconButton(onClick = { setBlacklistFlag(showAddDialog, true) }) {
                // Add only raises showAddDialog; the dialog and the actual insertion are driven by
                // whoever owns that state.
                Icon(Icons.Default.Add, contentDescription = if (isRussian) "Добавить" else cdAdd, modifier = Modifier.size(sizes.dp(24)), tint = Color.White)
            }
            if (blacklistEntries(blacklist).isNotEmpty()) {
                // This button is shown only while at least one entry exists, so clear-all cannot
                // be requested on an empty list. Tapping it only sets showClearAllDialog to true;
                // nothing is deleted here.
                IconButton(onClick = { setBlacklistFlag(showClearAllDialog, true) }) {
                    Icon(Icons.Default.Delete, contentDescription = if (isRussian) "Очистить" else cdClearAll, modifier = Modifier.size(sizes.dp(24)), tint = AppColors.error)
                }
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = AppColors.surface)
    )
}

// Content of the blacklist screen: the info card, the search field (shown when there is a query
// or any blocked track), and either the empty state or the list of blocked tracks.
@Composable
fun blacklistScreenLambda53(
    sizes: AdaptedSizes,
    list: List<String>,
    state: LazyListState,
    scope: CoroutineScope,
    manager: BlacklistManager,
    context: Context,
    header: String,
    showHints: Boolean,
    blockedItems: State<List<String>>,
    emptyLabel: String,
    cardHint: String,
    placeholder: String,
    subtitle: String,
    footer: String,
    query: MutableState<String>,
    searchLabel: String,
    clearLabel: String,
    notFoundFormat: String,
    emptyText: String,
    emptySub: String,
    clearText: String,
    paddingValues: PaddingValues
) {
    // paddingValues is applied after the background, so the background fills the whole area under
    // the bars while the children stay inside the insets.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppColors.background)
            .padding(paddingValues)
    ) {

        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(sizes.dp(16)),
            shape = RoundedCornerShape(sizes.dp(12)),
            colors = CardDefaults.cardColors(
                containerColor = AppColors.surface
            )
        ) {
            // Arguments are passed positionally. showHints selects the Russian labels, cardHint
            // labels the count, placeholder and subtitle are the empty and non-empty status texts,
            // and footer labels the status.
            blacklistSummaryContent(sizes, showHints, cardHint, blockedItems, placeholder, subtitle, footer)
        }

        // The field stays visible while a query is typed, even if no entries remain. This check
        // uses isNotBlank while the empty state below uses isNotEmpty. With no entries, a
        // whitespace-only query therefore hides the field, yet the empty state still shows the
        // not-found text and the clear button.
        if (blacklistStringValue(query).isNotBlank() || blacklistEntries(blockedItems).isNotEmpty()) {
            // Every keystroke is written into the shared query state through updateSearchQuery;
            // the field keeps no copy of its own.
            OutlinedTextField(
                value = blacklistStringValue(query),
                onValueChange = { updateSearchQuery(query, it) },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = sizes.dp(16), vertical = sizes.dp(8)),
                placeholder = { searchPlaceholderText(showHints, searchLabel, sizes) },
                leadingIcon = { searchLeadingIcon(sizes) },
                trailingIcon = { searchTrailingIcon(query, showHints, clearLabel, sizes) },
                singleLine = true,
                shape = RoundedCornerShape(sizes.dp(12)),
                colors = TextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    focusedContainerColor = AppColors.surfaceVariant,
                    unfocusedContainerColor = AppColors.surfaceVariant,
                    cursorColor = AppColors.primary,
                    focusedIndicatorColor = AppColors.primary,
                    unfocusedIndicatorColor = Color.Transparent
                )
            )
        }

        // Emptiness is judged on list rather than blockedItems. With entries present, none of them
        // in list and a query typed, the not-found branch is shown.
        if (list.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(sizes.dp(32)),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(sizes.dp(16)),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(
                        imageVector = Icons.Default.Block,
                        contentDescription = null,
                        modifier = Modifier.size(sizes.dp(64)),
                        tint = AppColors.onSurfaceVariant.copy(alpha = 0.7f)
                    )
                    // Message priority is a non-empty query first, then the built-in Russian text
                    // when showHints is set, then emptyText. For example, with notFoundFormat
                    // "Nothing for %s" and query "rock" the text reads "Nothing for rock".
                    // String.format here uses the default locale.
                    val message = if (blacklistStringValue(query).isNotEmpty()) {
                        String.format(notFoundFormat, blacklistStringValue(query))
                    } else if (showHints) {
                        "Чёрный список пуст"
                    } else {
                        emptyText
                    }
                    Text(
                        text = message,
                        color = AppColors.onSurfaceVariant,
                        fontSize = sizes.sp(16),
                        fontWeight = FontWeight.Medium
                    )
                    // When a query exists, the subtitle is replaced by a button that clears the
                    // search through clearSearchClick. Otherwise a hint on how to add tracks is
                    // shown.
                    if (blacklistStringValue(query).isNotEmpty()) {
                        TextButton(
                            onClick = { clearSearchClick(query) },
                            colors = ButtonDefaults.textButtonColors(
                                contentColor = AppColors.primary
                            )
                        ) {
                            clearSearchLabel(showHints, clearText, sizes)
                        }
                    } else {
                        Text(
                            text = if (showHints) {
                                "Добавьте треки через кнопку + или из истории"
                            } else {
                                emptySub
                            },
                            color = AppColors.onSurfaceVariant.copy(alpha = 0.7f),
                            fontSize = sizes.sp(13)
                        )
                    }
                }
            }
        } else {
            // The caller-supplied LazyListState keeps the scroll position across recompositions.
            // The bottom content padding keeps the last row clear of the screen edge.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = sizes.dp(16)),
                state = state,
                contentPadding = PaddingValues(bottom = sizes.dp(16)),
                verticalArrangement = Arrangement.spacedBy(sizes.dp(8))
            ) {
                // Rows come from blacklistItems, which receives the displayed list together with
                // the manager, the context, the coroutine scope and the full blocked list.
                blacklistItems(list, scope, manager, context, header, showHints, sizes, blockedItems, emptyLabel)
            }
        }
    }
}

// Summary card content, the search field's placeholder text and its
// leading and trailing icons of the blacklist screen.
@Composable
internal fun ColumnScope.blacklistSummaryContent(
    responsiveSizes: AdaptedSizes,
    isRussian: Boolean,
    filtered: String,
    blacklist: State<List<String>>,
    empty: String,
    total: String,
    notUpdated: String
) {
    // Two columns are spaced evenly with a 40-unit divider between them: the entry count on the
    // left and a status text on the right.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(responsiveSizes.dp(16)),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The count is the size of the full blocked list, so it does not change while the user
            // is searching.
            Text(
                blacklist.value.size.toString(),
                color = AppColors.primary,
                fontSize = responsiveSizes.sp(24),
                fontWeight = FontWeight.Bold
            )
            Text(
                if (isRussian) "Всего треков" else filtered,
                color = AppColors.onSurfaceVariant,
                fontSize = responsiveSizes.sp(12)
            )
        }
        VerticalDivider(
            modifier = Modifier.height(responsiveSizes.dp(40)),
            color = AppColors.surfaceVariant
        )
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // Status switches both label and colour on emptiness. For example, 0 entries shows "0"
            // with the empty label in grey, while 3 entries shows "3" with the non-empty label in
            // the success colour.
            Text(
                if (blacklist.value.isEmpty()) {
                    if (isRussian) "Пуст" else empty
                } else if (isRussian) {
                    "Есть записи"
                } else {
                    total
                },
                color = if (blacklist.value.isEmpty()) AppColors.onSurfaceVariant else AppColors.success,
                fontSize = responsiveSizes.sp(16),
                fontWeight = FontWeight.Bold
            )
            Text(
                if (isRussian) "Статус" else notUpdated,
                color = AppColors.onSurfaceVariant,
                fontSize = responsiveSizes.sp(12)
            )
        }
    }
}

// Value-change handler of the search field.
private fun updateSearchQuery(searchQuery: MutableState<String>, query: String) {
    searchQuery.value = query
}

/**
 * The placeholder is visible only while the field is empty and is drawn dimmed at 70 percent
 * alpha.
 */
@Composable
private fun searchPlaceholderText(isRussian: Boolean, search: String, responsiveSizes: AdaptedSizes) {
    Text(
        if (isRussian) "Поиск в чёрном списке..." else search,
        color = AppColors.onSurfaceVariant.copy(alpha = 0.7f),
        fontSize = responsiveSizes.sp(13)
    )
}

/**
 * The search icon is decorative and has no content description, so accessibility services skip it.
 */
@Composable
private fun searchLeadingIcon(responsiveSizes: AdaptedSizes) {
    Icon(
        Icons.Default.Search,
        null,
        modifier = Modifier.size(responsiveSizes.dp(20)),
        tint = AppColors.primary
    )
}

@Composable
private fun searchTrailingIcon(
    searchQuery: MutableState<String>,
    isRussian: Boolean,
    clear: String,
    responsiveSizes: AdaptedSizes
) {
    // The clear button appears only once something has been typed.
    if (searchQuery.value.isNotEmpty()) {
        // Clearing sets the query to an empty string. On the next recomposition this removes this
        // button and, when no entries exist, hides the whole search field.
        IconButton(onClick = { searchQuery.value = "" }) {
            Icon(
                Icons.Default.Close,
                contentDescription = if (isRussian) "Очистить" else clear,
                modifier = Modifier.size(responsiveSizes.dp(20)),
                tint = AppColors.onSurfaceVariant
            )
        }
    }
}
