package com.raltaro.radio.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Only the background, surface, secondary, text and title colors differ from DarkColors.
 */
object LightColors {
    val TitleContentColor = Color(0xFF000000)          // Чистый черный
    val Background = Color(0xFFF5F5FA)          // Мягкий серый
    val Surface = Color(0xFFFFFFFF)            // Чистый белый
    val SurfaceVariant = Color(0xFFE8E8F0)     // Светло-серый
    val Primary = Color(0xFF6C63FF)             // Фирменный фиолетовый (тот же)
    val PrimaryVariant = Color(0xFF3F3D9E)
    val Secondary = Color(0xFF018786)
    /**
     * Matches DarkColors.Surface rather than pure black.
     */
    val TextPrimary = Color(0xFF1A1A2E)         // Черный для текста
    val TextSecondary = Color(0xFF6B7280)
    val TextHint = Color(0xFF9CA3AF)
    val Error = Color(0xFFEF4444)               // Красный для ошибок
    val Success = Color(0xFF4CAF50)             // Зеленый для успеха
    val Warning = Color(0xFFFF9800)             // Оранжевый для предупреждений
}
