/*
 * Supplies 20dp icons as composable lambdas created once in an object, so the same instance is
 * handed out on every recomposition. Each has a null content description, leaving nearby text to
 * describe it. Tints come either from the current theme or from fixed color values. The fixed ones
 * stay the same in any theme.
 */
package com.raltaro.radio

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Синглтоны для SettingsScreen
internal object SettingsScreenSingletons {
    /**
     * MaterialTheme.colorScheme.primary is read at composition time, so this tint follows
     * whichever theme wraps the call site.
     */
    val languageIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Language, null, modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)
    }

    val swapIcon: @Composable () -> Unit = {
        Icon(Icons.Default.SwapHoriz, null, modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)
    }

    /**
     * It uses the same fixed tint value as the admin panel's delete icon.
     */
    val blockIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Block, null, modifier = Modifier.size(20.dp), tint = Color(0xFFEF4444))
    }

    /**
     * AutoMirrored flips the sort glyph in right-to-left layouts.
     */
    val sortIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.Sort, null, modifier = Modifier.size(20.dp), tint = Color(0xFF6C63FF))
    }

    /**
     * It takes the theme primary tint, unlike the admin panel's delete icon, which uses a fixed
     * value.
     */
    val deleteIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Delete, null, modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)
    }

    val editIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Edit, null, modifier = Modifier.size(20.dp), tint = Color(0xFF4CAF50))
    }

    val checkCircleIcon: @Composable () -> Unit = {
        Icon(Icons.Default.CheckCircle, null, modifier = Modifier.size(20.dp), tint = Color(0xFF4CAF50))
    }

    /**
     * Icons.Filled is the same set the other vals reach through Icons.Default.
     */
    val adminPanelSettingsIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.AdminPanelSettings, null, modifier = Modifier.size(20.dp), tint = Color(0xFFFF9800))
    }
}
