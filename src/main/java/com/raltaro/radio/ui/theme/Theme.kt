/*
 * Builds the app's Material 3 theme. A mode string sets a dark flag, and that flag picks either a
 * wallpaper-based dynamic scheme or one of two fixed palettes. The chosen scheme and the shared
 * Typography then go to MaterialTheme. The ColorScheme extension colors test the scheme's
 * background to choose a dark-side or light-side value. Status bar icon contrast follows the same
 * dark flag.
 */
package com.raltaro.radio.ui.theme

import android.app.Activity
import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Fixed dark palette, used when dynamic color is not chosen. Its background value is the one every
 * extension color below tests for, so changing it changes which branch each of them takes.
 */
private val DarkColorScheme = darkColorScheme(
    primary = Color(0xFF6C63FF),
    onPrimary = Color.White,
    primaryContainer = Color(0xFF3F3D9E),
    onPrimaryContainer = Color(0xFFE0E0FF),
    inversePrimary = Color(0xFF6C63FF),

    secondary = Color(0xFF03DAC6),
    onSecondary = Color.Black,
    secondaryContainer = Color(0xFF018786),
    onSecondaryContainer = Color.White,

    tertiary = Color(0xFFBB86FC),
    onTertiary = Color.Black,

    background = Color(0xFF0F0F1A),
    onBackground = Color(0xFFE1E1E6),

    surface = Color(0xFF1A1A2E),
    onSurface = Color(0xFFE1E1E6),
    surfaceVariant = Color(0xFF2D2D44),
    onSurfaceVariant = Color(0xFF9CA3AF),
    inverseSurface = Color(0xFFE1E1E6),
    inverseOnSurface = Color(0xFF0F0F1A),

    error = Color(0xFFEF4444),
    onError = Color.White,
    errorContainer = Color(0xFF7F2A2A),
    onErrorContainer = Color(0xFFEF4444),

    outline = Color(0xFF9CA3AF),
    outlineVariant = Color(0xFF2D2D44),
    scrim = Color.Black
)

/**
 * Fixed light palette. Its background differs from the dark test value, so the extension colors
 * take their second value with this scheme.
 */
private val LightColorScheme = lightColorScheme(
    primary = Color(0xFF6C63FF),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFEDEAFF),
    onPrimaryContainer = Color(0xFF3F3D9E),
    inversePrimary = Color(0xFF8B85FF),

    secondary = Color(0xFF03DAC6),
    onSecondary = Color.Black,
    secondaryContainer = Color(0xFFE0F7F4),
    onSecondaryContainer = Color(0xFF018786),

    tertiary = Color(0xFF6200EE),
    onTertiary = Color.White,

    background = Color(0xFFF8F9FC),
    onBackground = Color(0xFF1A1C2E),

    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF1A1C2E),
    surfaceVariant = Color(0xFFF0F0F5),
    onSurfaceVariant = Color(0xFF5A5D6E),
    inverseSurface = Color(0xFF1A1C2E),
    inverseOnSurface = Color(0xFFF8F9FC),

    error = Color(0xFFDC2626),
    onError = Color.White,
    errorContainer = Color(0xFFFEE2E2),
    onErrorContainer = Color(0xFFDC2626),

    outline = Color(0xFF9CA3AF),
    outlineVariant = Color(0xFFE5E7EB),
    scrim = Color.Black
)

// The dark scheme is recognised by its background color.
val ColorScheme.titleContentColor: Color
    @Composable get() = if (this.background == Color(0xFF0F0F1A)) Color(0xFFFFFFFF) else Color(0xFF1A1C2E)

val ColorScheme.textPrimary: Color
    @Composable get() = if (this.background == Color(0xFF0F0F1A)) Color(0xFFFFFFFF) else Color(0xFF1A1C2E)

val ColorScheme.textSecondary: Color
    /**
     * Secondary and hint text swap the same two grays between the branches.
     */
    @Composable get() = if (this.background == Color(0xFF0F0F1A)) Color(0xFF9CA3AF) else Color(0xFF6B7280)

val ColorScheme.textHint: Color
    @Composable get() = if (this.background == Color(0xFF0F0F1A)) Color(0xFF6B7280) else Color(0xFF9CA3AF)

/**
 * Success and warning skip the background test and give one color for both modes.
 */
val ColorScheme.success: Color
    @Composable get() = Color(0xFF10B981)

val ColorScheme.warning: Color
    @Composable get() = Color(0xFFF59E0B)

val ColorScheme.cardBackground: Color
    /**
     * On the dark side, cards reuse the dark palette's surfaceVariant, and elevated cards reuse
     * its surface.
     */
    @Composable get() = if (this.background == Color(0xFF0F0F1A)) Color(0xFF2D2D44) else Color(0xFFFFFFFF)

val ColorScheme.cardElevatedBackground: Color
    @Composable get() = if (this.background == Color(0xFF0F0F1A)) Color(0xFF1A1A2E) else Color(0xFFF8F9FC)

/**
 * themeMode is matched as an exact string: "dark" and "light" force a mode, and every other value
 * follows the system setting.
 */
@Composable
fun OnlineRadioRadioperviicomTheme(
    themeMode: String = "auto",
    content: @Composable () -> Unit
) {
    val context = LocalContext.current
    val isDarkTheme = when (themeMode) {
        "dark" -> true
        "light" -> false
        else -> isSystemInDarkTheme()
    }
    
    // Dynamic color needs both the exact "auto" mode and API 31 or later. For example, "system" on
    // API 33 still follows the system dark setting but gets a fixed palette.
    val colorScheme = when {
        themeMode == "auto" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            if (isDarkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        isDarkTheme -> DarkColorScheme
        else -> LightColorScheme
    }
    
    val view = LocalView.current
    // Skipped in preview tooling, where there is no real window to change.
    if (!view.isInEditMode) {
        // Runs after each successful composition, so the status bar keeps up with theme changes.
        SideEffect {
            val window = (view.context as Activity).window
            // Light status bars mean dark icons, so they are turned on only for the light theme.
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = !isDarkTheme
        }
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
