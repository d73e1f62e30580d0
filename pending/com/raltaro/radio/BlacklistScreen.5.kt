package com.raltaro.radio

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow

@Composable
private fun ColumnScope.BlacklistItemContent(sizes: AdaptedSizes, name: String, isBlacklisted: MutableState<Boolean>, isRemoveMode: Boolean, mode: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(sizes.dp(12)),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(sizes.dp(12)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(sizes.dp(32))
                    .background(
                        AppColors.error.copy(alpha = 0.2f),
                        RoundedCornerShape(sizes.dp(8))
                    ),
                contentAlignment = Alignment.Center
            ) {
                // Decorative icon, so no description; the name beside it carries the meaning.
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
        IconButton(
            onClick = { onBlockClick(name, isBlacklisted) },
            modifier = Modifier.size(sizes.dp(32))
        ) {
            RemoveIconContent(isRemoveMode, mode, sizes)
        }
    }
}

/**
 * Passes true to setBlacklisted for the given state; name is not read here.
 */
private fun onBlockClick(name: String, isBlacklisted: MutableState<Boolean>) {
    setBlacklisted(isBlacklisted, true)
}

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
 * Counterpart of onBlockClick, passing false.
 */
private fun onUnblockClick(isBlacklisted: MutableState<Boolean>) {
    setBlacklisted(isBlacklisted, false)
}
