/*
 * Derives a layout scale from the device's physical screen diagonal and orientation. It is
 * remembered per context and configuration, so rememberAdaptedSizes rebuilds AdaptedSizes only
 * when those change. Also holds plain formatters for listening time and byte counts.
 */
package com.raltaro.radio

import android.content.Context
import android.content.res.Configuration
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import java.util.Locale
import kotlin.math.sqrt

// Common spacing steps, in dp, that screens pass to AdaptedSizes.spacing.
object AppTheme {
	const val paddingMedium = 16
}

@Composable
fun rememberDeviceInfo(): DeviceInfo {
	val context = LocalContext.current
	val configuration = LocalConfiguration.current

	return remember(context, configuration) {
		val screenSizeInInches = getScreenSizeInInches(context)
		val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
		// Diagonal that maps to scale 1.0; e.g. a 12.32-inch tablet gives 2.0, and a 2-inch screen
		// (0.32) is clamped up to 0.5.
		val referenceDiagonal = 6.16
		val scaleFactor = if (screenSizeInInches > 0) {
			(screenSizeInInches / referenceDiagonal).toFloat().coerceIn(0.5f, 2.0f)
		} else {
			// getScreenSizeInInches returns 0.0 on bad dpi or an exception, so the scale falls
			// back to neutral.
			1.0f
		}
		// Landscape shrinks by 0.85, so finalScale spans 0.425 to 2.0.
		val orientationFactor = if (isLandscape) 0.85f else 1.0f

		DeviceInfo(
			sizeInInches = screenSizeInInches,
			isLandscape = isLandscape,
			scaleFactor = scaleFactor,
			orientationFactor = orientationFactor,
			finalScale = scaleFactor * orientationFactor
		)
	}
}

@Composable
fun rememberAdaptedSizes(): AdaptedSizes {
	val deviceInfo = rememberDeviceInfo()
	return remember(deviceInfo) {
		AdaptedSizes(deviceInfo)
	}
}

private fun getScreenSizeInInches(context: Context): Double {
	return try {
		val displayMetrics = context.resources.displayMetrics
		// Guards the divisions below against zero or negative dpi.
		if (displayMetrics.xdpi <= 0 || displayMetrics.ydpi <= 0) return 0.0

		val widthInInches = displayMetrics.widthPixels.toDouble() / displayMetrics.xdpi
		val heightInInches = displayMetrics.heightPixels.toDouble() / displayMetrics.ydpi
		sqrt(widthInInches * widthInInches + heightInInches * heightInInches)
	} catch (e: Exception) {
		Log.e("AppTheme", "Ошибка вычисления диагонали: ${e.message}")
		0.0
	}
}

/**
 * Shows hours only when nonzero: 3725 seconds gives 1:02:05, and 125 gives 2:05.
 */
fun formatListeningTime(seconds: Long): String {
	val hours = seconds / 3600
	val minutes = (seconds % 3600) / 60
	val secs = seconds % 60

	return when {
		hours > 0 -> String.format("%d:%02d:%02d", hours, minutes, secs)
		else -> String.format("%d:%02d", minutes, secs)
	}
}

fun formatBytes(bytes: Long): String {
	// Binary megabytes with one decimal, using the US locale so the separator is a dot: 1572864
	// bytes gives 1.5.
	val mb = bytes / (1024.0 * 1024.0)
	return String.format(Locale.US, "%.1f", mb)
}
