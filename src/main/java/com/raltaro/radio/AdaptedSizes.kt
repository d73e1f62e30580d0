package com.raltaro.radio

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * AdaptedSizes — tamaños escalados según el dispositivo.
 *
 * Todas las funciones aceptan `Number` (Int, Float, Double, etc.)
 * para que no haya ambigüedad al llamar con enteros.
 * Cada valor se multiplica por `deviceInfo.finalScale`.
 */
class AdaptedSizes(private val deviceInfo: DeviceInfo) {

    // ── Funciones de dimensionamiento principales ──────────────────────────

    /**
     * Tamaño adaptado en Dp. Equivalente adaptable de `X.dp`.
     * Ejemplo: dp(16) → 16 * finalScale
     */
    fun dp(value: Number): Dp = (value.toFloat() * deviceInfo.finalScale).dp

    /**
     * Tamaño adaptado con argumentos con nombre.
     * Solo `all` se escala; en cualquier otro caso devuelve 0.dp.
     */
    fun dp(
        all: Number? = null,
        vertical: Number? = null,
        horizontal: Number? = null,
        top: Number? = null,
        bottom: Number? = null,
        start: Number? = null,
        end: Number? = null
    ): Dp {
        // The scale is read again on every call rather than cached, so a change in finalScale
        // shows up in the next result.
        val s = deviceInfo.finalScale
        // all is checked first, so when it is set every other argument is ignored. When all is
        // null the result is 0.dp, whatever else is passed.
        return when {
            // toFloat() accepts any Number. With finalScale 1.25, all = 16 gives 20.dp. Double and
            // Long inputs can lose precision when converted to Float.
            all != null -> (all.toFloat() * s).dp
            vertical != null && horizontal != null -> 0.dp
            else -> 0.dp
        }
    }

    /**
     * Padding adaptado. Acepta argumentos con nombre como en padding().
     * Solo `all` se escala; en cualquier otro caso devuelve 0.dp.
     */
    fun padding(
        all: Number? = null,
        vertical: Number? = null,
        horizontal: Number? = null,
        top: Number? = null,
        bottom: Number? = null,
        start: Number? = null,
        end: Number? = null
    ): Dp {
        val s = deviceInfo.finalScale
        return when {
            // Same rule as dp(): with finalScale 1.5, all = 8 gives 12.dp. The result is a single
            // Dp, not a per-side set of values.
            all != null -> (all.toFloat() * s).dp
            else -> 0.dp
        }
    }

    /**
     * Tamaño cuadrado adaptado.
     */
    fun size(value: Number): Dp = (value.toFloat() * deviceInfo.finalScale).dp

    /** Alias de `size()` para mayor claridad en `Modifier.width()` */
    fun width(value: Number): Dp = size(value)

    /** Alias de `size()` para mayor claridad en `Modifier.height()` */
    fun height(value: Number): Dp = size(value)

    /**
     * TextUnit adaptado (para fontSize).
     */
    fun sp(value: Number): TextUnit = (value.toFloat() * deviceInfo.finalScale).sp

    /** Alias de sp() */
    fun fontSize(value: Number): TextUnit = sp(value)

    /**
     * Radio de borde / esquina adaptado.
     * Ejemplo: radius(12) → escala igual que size
     */
    fun radius(value: Number): Dp = (value.toFloat() * deviceInfo.finalScale).dp

    /**
     * Tamaño mínimo táctil: 44dp base escalados.
     */
    val minTouchTarget: Dp
        get() = (44.dp.value * deviceInfo.finalScale).dp

    // ── Funciones auxiliares ───────────────────────────────────────────────

    /**
     * Grados para rotate(), offset(), etc. Se devuelven sin escalar.
     */
    fun degrees(value: Float): Float = value

    /**
     * Tamaño de botón adaptado (48 por defecto).
     */
    fun buttonHeight(value: Number = 48): Dp = (value.toFloat() * deviceInfo.finalScale).dp

    /**
     * Indica si la pantalla mide más de 7 pulgadas.
     */
    fun isLarge(): Boolean = deviceInfo.sizeInInches > 7.0

    /**
     * Indica si la pantalla mide más de 10 pulgadas.
     */
    fun isXLarge(): Boolean = deviceInfo.sizeInInches > 10.0

    /**
     * Factor de escala actual (para cálculos manuales).
     */
    fun getScale(): Float = deviceInfo.finalScale

    /**
     * Espaciado adaptado (márgenes entre elementos), igual que dp().
     */
    fun spacing(value: Number): Dp = dp(value)
}

/**
 * Texto con el tamaño de fuente del estilo escalado como sp().
 */
@Composable
fun AdaptedSizes.Text(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = LocalTextStyle.current,
    color: Color = Color.Unspecified,
    fontWeight: FontWeight? = null,
    textAlign: TextAlign? = null
) {
    androidx.compose.material3.Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = if (style.fontSize.isSp) sp(style.fontSize.value) else TextUnit.Unspecified,
        fontWeight = fontWeight,
        textAlign = textAlign,
        style = style
    )
}

@Composable
fun AdaptedSizes.Icon(
    icon: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current
) {
    androidx.compose.material3.Icon(icon, contentDescription, modifier, tint)
}
