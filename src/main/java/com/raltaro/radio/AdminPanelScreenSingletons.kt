/*
 * Holds the fixed text and icon pieces of the admin panel screen as composable lambdas in one
 * object. Each val is created once, when the object is first used, so every caller gets the same
 * lambda instance rather than a new one on each recomposition. Lambdas with a RowScope or
 * ColumnScope receiver can only be passed where such a scope is supplied, such as button or card
 * content slots. The plain ones fit slots that take no receiver. None takes parameters or reads
 * state, and only the access-denied title reads the theme, through its typography.
 */
package com.raltaro.radio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Синглтоны для AdminPanelScreen
internal object AdminPanelScreenSingletons {
    val adminPanelTitle: @Composable () -> Unit = {
        Text("Админ-панель", color = Color.White)
    }

    val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад", tint = Color.White)
    }

    /**
     * The ColumnScope receiver ties this to column-shaped slots, but it lays out its own inner
     * Column, so the 16dp padding and horizontal centering apply whatever the outer column's
     * alignment is.
     */
    val accessDeniedCardContent: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier.padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A null content description marks the lock as decorative, and the two red texts below
            // carry the message.
            Icon(Icons.Default.Lock, null, modifier = Modifier.size(48.dp), tint = Color.Red)
            Spacer(modifier = Modifier.height(8.dp))
            Text("Доступ запрещен", color = Color.Red, style = MaterialTheme.typography.titleMedium)
            Text("Это устройство не имеет прав администратора", color = Color.Red, fontSize = 12.sp)
        }
    }

    /**
     * The icon, the 8dp gap and the label go straight into the caller's row, which decides their
     * vertical alignment and any extra spacing.
     */
    val refreshButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Refresh, null, modifier = Modifier.size(18.dp), tint = Color.White)
        Spacer(modifier = Modifier.width(8.dp))
        Text("Обновить список", color = Color.White, fontSize = 12.sp)
    }

    val searchPlaceholder: @Composable () -> Unit = {
        Text("Поиск файлов...", fontSize = 12.sp)
    }

    val searchIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Search, null, tint = Color(0xFF6C63FF))
    }

    val clearIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, "Очистить", tint = Color.Gray)
    }

    /**
     * Unlike the RowScope lambdas, this one has no receiver, so it builds its own Row to keep the
     * icon and title side by side with 8dp spacing.
     */
    val syncRowContent: @Composable () -> Unit = {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Icon(Icons.Default.Sync, null, modifier = Modifier.size(24.dp), tint = Color(0xFF6C63FF))
            Text("Синхронизация", color = Color.White, fontWeight = FontWeight.Bold)
        }
    }

    /**
     * All four lines are literal strings, so the source, format, storage and station count shown
     * never change with actual data.
     */
    val sourceInfoContent: @Composable ColumnScope.() -> Unit = {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("📡 Источник: radio-browser.info", color = Color.White, fontSize = 13.sp)
            Text("📦 Формат: JSON + GZIP", color = Color.White, fontSize = 13.sp)
            Text("💾 Хранилище: Firebase Storage", color = Color.White, fontSize = 13.sp)
            Text("📊 ~50 000+ станций", color = Color.White, fontSize = 13.sp)
        }
    }

    /**
     * There are separate instances for the idle and running labels, and whichever one the caller
     * passes decides what the button shows.
     */
    val startText: @Composable RowScope.() -> Unit = { Text("Начать") }
    val syncingText: @Composable RowScope.() -> Unit = { Text("Синхронизация...") }
    val cancelText: @Composable RowScope.() -> Unit = { Text("Отмена") }

    val copyButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.ContentCopy, null, modifier = Modifier.size(16.dp))
        Spacer(modifier = Modifier.width(4.dp))
        Text("Копировать", fontSize = 11.sp)
    }

    /**
     * This label uses the same accent value as searchIcon and the sync icon, while the other
     * button labels here take their color from the enclosing component.
     */
    val closeText: @Composable RowScope.() -> Unit = { Text("Закрыть", color = Color(0xFF6C63FF)) }

    /**
     * The view and delete icons share the 16dp size and differ only in glyph, description and
     * tint.
     */
    val viewIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Visibility, "Просмотр", modifier = Modifier.size(16.dp), tint = Color(0xFF6C63FF))
    }

    val deleteIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Delete, "Удалить", modifier = Modifier.size(16.dp), tint = Color(0xFFEF4444))
    }

    /**
     * It has no receiver, unlike deleteText, so it fits a slot that expects a plain composable.
     */
    val deleteFileText: @Composable () -> Unit = { Text("Удалить файл?", color = Color.White) }

    val deleteText: @Composable RowScope.() -> Unit = { Text("Удалить") }
    /**
     * It renders the same text as cancelText but is a distinct instance, so the two are not the
     * same reference.
     */
    val cancelButtonText: @Composable RowScope.() -> Unit = { Text("Отмена") }
}
