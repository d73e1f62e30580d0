package com.raltaro.radio

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.CoroutineScope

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
    // The background comes before the padding, so it also fills the inset area taken from
    // paddingValues.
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
            blacklistScreenLambda53_52_32(sizes, showHints, cardHint, blockedItems, placeholder, subtitle, footer)
        }

        // Visibility uses the full blockedItems, not the displayed list. This keeps the field on
        // screen when a query hides every entry, so the user can still edit or clear it. It
        // disappears only when the query is blank and nothing is blocked.
        if (blacklistScreenLambda11(query).isNotBlank() || blacklistScreenLambda0(blockedItems).isNotEmpty()) {
            OutlinedTextField(
                value = blacklistScreenLambda11(query),
                onValueChange = { blacklistScreenLambda53_52_34_33(query, it) },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = sizes.dp(16), vertical = sizes.dp(8)),
                placeholder = { blacklistScreenLambda53_52_35(showHints, searchLabel, sizes) },
                leadingIcon = { blacklistScreenLambda53_52_36(sizes) },
                trailingIcon = { blacklistScreenLambda53_52_40(query, showHints, clearLabel, sizes) },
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

        // The choice between the empty state and the list depends on list alone. An empty result
        // therefore covers both "nothing blocked" and "nothing matches the query".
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
                    // The icon is decorative, with a null description; the message text below
                    // carries the meaning for accessibility.
                    Icon(
                        imageVector = Icons.Default.Block,
                        contentDescription = null,
                        modifier = Modifier.size(sizes.dp(64)),
                        tint = AppColors.onSurfaceVariant.copy(alpha = 0.7f)
                    )
                    // The query case is checked first, so a no-match message wins over the
                    // empty-list texts. String.format uses the default locale. If notFoundFormat
                    // has a specifier beyond the one argument, such as a second %s, it throws
                    // MissingFormatArgumentException.
                    val message = if (blacklistScreenLambda11(query).isNotEmpty()) {
                        String.format(notFoundFormat, blacklistScreenLambda11(query))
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
                    // This uses the same isNotEmpty test as the message above. A "not found"
                    // message therefore always comes with the clear button, and the empty-list
                    // texts with the hint line.
                    if (blacklistScreenLambda11(query).isNotEmpty()) {
                        TextButton(
                            onClick = { blacklistScreenLambda53_52_45_44_42_41(query) },
                            colors = ButtonDefaults.textButtonColors(
                                contentColor = AppColors.primary
                            )
                        ) {
                            blacklistScreenLambda53_52_45_44_43(showHints, clearText, sizes)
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
            // The caller owns the LazyListState, so scroll position lives outside this function.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = sizes.dp(16)),
                state = state,
                contentPadding = PaddingValues(bottom = sizes.dp(16)),
                verticalArrangement = Arrangement.spacedBy(sizes.dp(8))
            ) {
                // Rows receive the manager, scope and context for their own actions. This column
                // only arranges them.
                blacklistScreenLambda53_52_51_50(list, scope, manager, context, header, showHints, sizes, blockedItems, emptyLabel)
            }
        }
    }
}
