/*
 * Fills its area with a fixed dark vertical gradient and draws a translucent diagonal gradient
 * band on top. WaveBackground animates only while playing outside night mode. In that case it
 * sweeps an offset between -1.5 and 1.5. Because the offset is read during composition, each new
 * value recomposes the Box, and drawBehind calls drawWave again with it. drawWave draws either a
 * pastel band that moves with the offset or one faint static band across the whole area.
 */
package com.raltaro.radio

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlin.math.sqrt

@Composable
fun WaveBackground(
    isPlaying: Boolean,
    isNightMode: Boolean,
    modifier: Modifier = Modifier
) {
    // Night mode overrides playback, so playing in night mode still gives the static band.
    val shouldAnimate = isPlaying && !isNightMode
    
    // Пастельные цвета для анимированной волны
    val waveColors = remember {
        listOf(
            Color(0xFFFFFFFF).copy(alpha = 0f),
            Color(0xFFFFFFFF).copy(alpha = 0.08f),
            Color(0xFFB8B0FF).copy(alpha = 0.12f),  // Пастельный лавандовый
            Color(0xFF7EC8E3).copy(alpha = 0.08f),  // Мягкий синий
            Color(0xFFFFFFFF).copy(alpha = 0f)
        )
    }
    
    // Мягкие цвета для статичной волны
    val nightWaveColors = remember {
        listOf(
            Color(0xFFFFFFFF).copy(alpha = 0f),
            Color(0xFF6C63FF).copy(alpha = 0.03f),  // Мягкий фиолетовый оттенок
            Color(0xFFFFFFFF).copy(alpha = 0f)
        )
    }
    
    val nightBackgroundColors = remember {
        // Темный градиент фона
        Brush.verticalGradient(
            colors = listOf(
                Color(0xFF3D2B7A),
                Color(0xFF25255A),
                Color(0xFF151540)
            )
        )
    }
    
    // The transition is only composed inside this branch, so it is dropped when shouldAnimate
    // turns false and restarts from -1.5 when it turns true again.
    val waveOffset = if (shouldAnimate) {
        val infiniteTransition = rememberInfiniteTransition(label = "wave")
        // Reverse mode moves from -1.5 to 1.5 in 3200 ms and back in another 3200 ms, a 6400 ms
        // cycle at constant speed.
        infiniteTransition.animateFloat(
            initialValue = -1.5f,
            targetValue = 1.5f,
            animationSpec = infiniteRepeatable(
                animation = tween(3200, easing = LinearEasing),
                repeatMode = RepeatMode.Reverse
            ),
            label = "waveOffset"
        ).value
    } else {
        -1.5f // Статичная позиция
    }
    
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(brush = nightBackgroundColors)
            .drawBehind {
                drawWave(shouldAnimate, waveOffset, waveColors, nightWaveColors)
            }
    )
}

private fun DrawScope.drawWave(
    shouldAnimate: Boolean,
    waveOffset: Float,
    pastelColors: List<Color>,
    darkColors: List<Color>
) {
    with(this) {
        if (shouldAnimate) {
            val width = size.width
            val height = size.height
            
            // Skips drawing while the size is still zero, for example before layout.
            if (width > 0f && height > 0f) {
                // Пастельная волна, смещаемая анимацией
                val centerX = width * waveOffset * 0.5f
                val centerY = height * waveOffset * 0.5f
                // For 1000x2000 px the radius is about 2236 * 0.4 ≈ 894. The gradient spans the
                // radius across the centre, and beyond it the transparent end colours clamp, so
                // only a band shows.
                val radius = sqrt(width * width + height * height) * 0.4f
                
                drawRect(
                    brush = Brush.linearGradient(
                        colors = pastelColors,
                        start = Offset(centerX - radius / 2, centerY - radius / 2),
                        end = Offset(centerX + radius / 2, centerY + radius / 2)
                    ),
                    blendMode = BlendMode.SrcOver
                )
            }
        } else {
            // Мягкий статичный фон без анимации
            val width = size.width
            val height = size.height
            
            if (width > 0f && height > 0f) {
                // The static gradient spans the exact diagonal, and its faint tint peaks midway.
                drawRect(
                    brush = Brush.linearGradient(
                        colors = darkColors,
                        start = Offset.Zero,
                        end = Offset(width, height)
                    ),
                    blendMode = BlendMode.SrcOver
                )
            }
        }
    }
}
