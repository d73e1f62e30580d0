/*
 * Defines the app's fixed dark color palette as Compose colors; the text, accent and card entries
 * alias earlier base colors, so changing a base color also changes every alias that points to it.
 */
package com.raltaro.radio

import androidx.compose.ui.graphics.Color

// ==================== ЦВЕТОВАЯ ПАЛИТРА РАДИО ====================
object AppColors {
	val primary = Color(0xFF6C63FF)
	val primaryDark = Color(0xFF3F3D9E)
	val secondary = Color(0xFF03DAC5)
	val error = Color(0xFFEF4444)
	val success = Color(0xFF4CAF50)
	val warning = Color(0xFFFF9800)
	val background = Color(0xFF0F0F1A)
	val surface = Color(0xFF1A1A2E)
	val surfaceVariant = Color(0xFF2D2D44)
	val onPrimary = Color.White
	val onSurface = Color.White
	val onSurfaceVariant = Color(0xFF9CA3AF)
	val textPrimary = onSurface
	val textSecondary = onSurfaceVariant
	val textMuted = onSurfaceVariant
	val textHint = onSurfaceVariant
	val accent = primary
	val surfaceCard = surfaceVariant
}
