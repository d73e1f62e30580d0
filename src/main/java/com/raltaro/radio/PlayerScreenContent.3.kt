package com.raltaro.radio

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow

// ────────────────────────────────────────────────────────────────────────────────
// Верхняя панель: статус слушания + кнопки
// ────────────────────────────────────────────────────────────────────────────────

@Composable
private fun StatusRow(sizes: AdaptedSizes, isListening: Boolean, stationName: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(sizes.dp(4)),
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth()
    ) {
        // A null description makes screen readers skip the logo.
        Image(
            painter = painterResource(id = R.drawable.ic_launcher),
            contentDescription = null,
            modifier = Modifier.size(sizes.dp(32))
        )
        // While listening the label is the fixed "Вы слушаете"; otherwise it shows the station
        // name in upper case. It is kept to one line and ends with an ellipsis, so a long name
        // cannot wrap and grow the row.
        Text(
            text = "Вы слушаете".takeIf { isListening } ?: stationName.uppercase(),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = sizes.sp(14),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

@Composable
private fun BackButton(manager: RadioPlayerManager, isListening: Boolean, stationName: String, sizes: AdaptedSizes) {
    // Back only clears the player-screen flag on the manager.
    IconButton(onClick = { manager.setShowPlayerScreen(false) }) {
        // The spoken label follows the same rule as the status text, but the station name is not
        // upper-cased here.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Назад".takeIf { isListening } ?: stationName,
            modifier = Modifier.size(sizes.dp(24)),
            tint = MaterialTheme.colorScheme.onSurface
        )
    }
}

/**
 * Declared on RowScope, so it can only be placed inside a Row.
 */
@Composable
private fun RowScope.SettingsAction(onClick: () -> Unit, isListening: Boolean, stationName: String, sizes: AdaptedSizes) {
    IconButton(onClick = { onClick() }) {
        Icon(
            imageVector = Icons.Default.Settings,
            contentDescription = "Настройки".takeIf { isListening } ?: stationName,
            modifier = Modifier.size(sizes.dp(24)),
            tint = MaterialTheme.colorScheme.onSurface
        )
    }
}
