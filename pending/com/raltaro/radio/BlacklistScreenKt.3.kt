package com.raltaro.radio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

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
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(responsiveSizes.dp(16)),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // Reading blacklist.value here makes this composable recompose whenever the list
            // changes, so the count stays current.
            Text(
                blacklist.value.size.toString(),
                color = AppColors.primary,
                fontSize = responsiveSizes.sp(24),
                fontWeight = FontWeight.Bold
            )
            // In Russian the labels are fixed strings; in any other language they come from the
            // passed-in parameters.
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
            // Status has two states: "empty" in the muted colour when the list has no entries,
            // otherwise the success colour. Both the text and the colour test the same emptiness.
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
    // Stores the raw input with no trimming, so whitespace-only queries stay non-empty and keep
    // the clear button visible.
    searchQuery.value = query
}

@Composable
private fun searchPlaceholderText(isRussian: Boolean, search: String, responsiveSizes: AdaptedSizes) {
    // Alpha 0.7 dims the placeholder below regular muted text.
    Text(
        if (isRussian) "Поиск в чёрном списке..." else search,
        color = AppColors.onSurfaceVariant.copy(alpha = 0.7f),
        fontSize = responsiveSizes.sp(13)
    )
}

@Composable
private fun searchLeadingIcon(responsiveSizes: AdaptedSizes) {
    // A null contentDescription makes the icon decorative, so screen readers skip it.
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
    // Shown only while the query is non-empty; clicking sets it to "", so the button disappears on
    // the next recomposition.
    if (searchQuery.value.isNotEmpty()) {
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
