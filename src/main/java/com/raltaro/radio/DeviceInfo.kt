/*
 * Holds the screen diagonal, orientation and scale factors and formats them for display:
 * getFormattedSize rounds to one decimal (6.67 gives 6.7"), getDescription shows diagonal and
 * finalScale to two decimals.
 */
package com.raltaro.radio

/**
 * Сведения о диагонали экрана, ориентации и коэффициентах масштаба.
 */
data class DeviceInfo(
    val sizeInInches: Double,
    val isLandscape: Boolean,
    val scaleFactor: Float,
    val orientationFactor: Float,
    val finalScale: Float
) {
    fun getFormattedSize(): String {
        return String.format("%.1f\"", sizeInInches)
    }
    
    fun getDescription(): String {
        return String.format(
            "\uD83D\uDCF1 Диагональ: %.2f\" | Ориентация: %s | Коэф. масштаба: %.2f",
            sizeInInches,
            if (isLandscape) "Альбомная" else "Портретная",
            finalScale
        )
    }
}
