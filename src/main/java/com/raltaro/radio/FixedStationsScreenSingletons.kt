/*
 * Keeps the title, navigation and action pieces of the fixed stations screen as composable lambdas
 * in one object. Each is created once, so callers reuse the same instance across recompositions.
 * Only the RowScope ones need a slot that provides a row, and the rest take no receiver.
 */
package com.raltaro.radio

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Синглтоны для FixedStationsScreen
internal object FixedStationsScreenSingletons {
    /**
     * A bold white title with an emoji prefix, whose color is fixed and does not follow the theme.
     */
    val fixedStationsTitle: @Composable () -> Unit = {
        Text("✅ Исправленные станции", color = Color.White, fontWeight = FontWeight.Bold)
    }

    val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад", tint = Color.White)
    }

    val refreshIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Refresh, "Обновить", tint = Color.White)
    }

    val backText: @Composable RowScope.() -> Unit = { Text("Назад") }

    /**
     * The icon, the 4dp gap and the 12sp label go into the caller's row. The icon has its own
     * description, so it is not marked decorative like the admin panel's button icons.
     */
    val deleteButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Delete, "Удалить", modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(4.dp))
        Text("Удалить", fontSize = 12.sp)
    }
}
