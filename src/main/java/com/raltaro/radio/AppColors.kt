package com.raltaro.radio

import androidx.compose.ui.graphics.Color

// ==================== ЦВЕТОВАЯ ПАЛИТРА РАДИО ====================
object AppColors {
	/**
	 * Values are ARGB hex; the leading FF keeps every color fully opaque.
	 */
	val Primary = Color(0xFF6C63FF)
	val PrimaryDark = Color(0xFF3F3D9E)
	val Secondary = Color(0xFF03DAC5)
	val Error = Color(0xFFEF4444)
	val Success = Color(0xFF4CAF50)
	val Warning = Color(0xFFFF9800)
	val Background = Color(0xFF0F0F1A)
	val Surface = Color(0xFF1A1A2E)
	val SurfaceVariant = Color(0xFF2D2D44)
	val OnPrimary = Color.White
	val OnSurface = Color.White
	val OnSurfaceVariant = Color(0xFF9CA3AF)
}
