/*
 * Dark-theme Compose palette with the same members as LightColors. Primary, PrimaryVariant, Error,
 * Success and Warning have the same values in both, while background, surface and text colors
 * invert.
 */
package com.raltaro.radio.ui.theme

import androidx.compose.ui.graphics.Color

object DarkColors {
    val TitleContentColor = Color(0xFFFFFFFF)
    val Background = Color(0xFF0F0F1A)          // Глубокий черный
    val Surface = Color(0xFF1A1A2E)
    val SurfaceVariant = Color(0xFF2D2D44)
    val Primary = Color(0xFF6C63FF)             // Фирменный фиолетовый
    val PrimaryVariant = Color(0xFF3F3D9E)
    val Secondary = Color(0xFF03DAC6)
    val TextPrimary = Color(0xFFFFFFFF)
    val TextSecondary = Color(0xFF9CA3AF)
    val TextHint = Color(0xFF6B7280)
    val Error = Color(0xFFEF4444)               // Красный для ошибок
    val Success = Color(0xFF4CAF50)             // Зеленый для успеха
    val Warning = Color(0xFFFF9800)
}
