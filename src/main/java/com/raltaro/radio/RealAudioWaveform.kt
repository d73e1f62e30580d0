/*
 * Draws a row of rounded bars on a Canvas that shows live audio amplitudes from
 * AudioWaveformState, a sweeping preload animation while loading, or flat idle bars. Lifecycle
 * pause and resume events are forwarded to AudioWaveformState, and MemoryMonitor's state lowers
 * the bar count. Collected amplitudes are trimmed to the bar count and drawn by a remembered draw
 * lambda. That lambda reads shared state set by the effects: preload progress, the keepPreloading
 * flag, gradientMode, stored barHeights and on-screen visibility. Preloading stops when loading
 * ends or when playback yields an amplitude above 0.05, and only then does gradient switching
 * begin.
 */
package com.raltaro.radio

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Bar counts by memory level: critical gives 4, low gives 8, and otherwise the caller's barCount
 * is used, which defaults to 12.
 */
private const val DEFAULT_BARS = 12
private const val LOW_MEMORY_BARS = 8
private const val CRITICAL_MEMORY_BARS = 4

// Gradient color stops shared by all instances
private val PRELOAD_GRADIENT = listOf(Color(0xFF6C63FF), Color(0xFF8B85FF), Color(0xFF6C63FF))
/**
 * Used for all bars in gradientMode 0, and in mode 2 for bars whose amplitude is rising.
 */
private val RED_GRADIENT = listOf(Color(0xFFFF3B30), Color(0xFFFF6B00), Color(0xFFFF3B30))
/**
 * Used for all bars in gradientMode 1, and in mode 2 for bars that are not rising.
 */
private val BLUE_GRADIENT = listOf(Color(0xFF00D4FF), Color(0xFF6C63FF))

@Composable
fun RealAudioWaveform(
    isPlaying: Boolean,
    modifier: Modifier = Modifier,
    barCount: Int = DEFAULT_BARS,
    isLoading: Boolean = false
) {
    // Get current lifecycle for pause/resume optimization
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner, so the observer is moved to a new owner when it changes and is removed
    // on dispose.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_PAUSE -> AudioWaveformState.pause()
                Lifecycle.Event.ON_RESUME -> AudioWaveformState.resume()
                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
    
    // Optimize bar count based on memory state
    val memoryState by MemoryMonitor.memoryState.collectAsState()
    val lowMemory = memoryState.isLowMemory
    // Critical is checked first, so when both flags are set the bar count is 4, not 8.
    val optimizedBarCount = when {
        memoryState.isCritical -> CRITICAL_MEMORY_BARS
        lowMemory -> LOW_MEMORY_BARS
        else -> barCount
    }

    // Reuse visibility state to avoid recreation
    val isVisible = remember { mutableStateOf(true) }
    val view = LocalView.current
    
    // Collect amplitudes, skipping arrays with identical content
    val amplitudesState = AudioWaveformState.amplitudes
        .distinctUntilChanged { old, new -> old.contentEquals(new) }
        .collectAsState(initial = FloatArray(optimizedBarCount))
        
    // Ensure we have the right size array
    val displayedAmps = remember(amplitudesState.value, optimizedBarCount) {
        // When the flow emits fewer values than there are bars, every bar gets zero rather than
        // partial data, so the idle bars are drawn. For example, 8 values with 12 bars gives an
        // all-zero array. Extra values past the bar count are dropped.
        if (amplitudesState.value.size >= optimizedBarCount) {
            amplitudesState.value.copyOfRange(0, optimizedBarCount)
        } else {
            FloatArray(optimizedBarCount)
        }
    }
    
    // Precalculate gradients once using remember to prevent recreation
    val preloadGradient = remember { Brush.verticalGradient(PRELOAD_GRADIENT) }
    val redGradient = remember { Brush.verticalGradient(RED_GRADIENT) }
    val blueGradient = remember { Brush.verticalGradient(BLUE_GRADIENT) }
    val idleGradient = remember { 
        Brush.verticalGradient(
            listOf(
                Color(0xFF6C63FF),
                Color(0xFF3F3D9E)
            )
        ) 
    }
    
    // Reuse corner radius
    val barCornerRadius = remember { 4.dp }

    // Preload animation state
    val preloadAnimatedProgress = remember { mutableFloatStateOf(0f) }
    // Shared flag read by the preload loop, the amplitude effect, the gradient effect, the reset
    // branch and the draw lambda; clearing it ends the preload sweep.
    val keepPreloading = remember { mutableStateOf(false) }
    
    // Only start preload if loading is requested
    LaunchedEffect(isLoading) {
        // Changing isLoading restarts this effect, so a false value clears the flag and the
        // progress and the draw leaves the preload branch.
        if (!isLoading) {
            keepPreloading.value = false
            preloadAnimatedProgress.floatValue = 0f
            return@LaunchedEffect
        }
        
        keepPreloading.value = true

        // isLoading is the value captured when this effect launched. The loop therefore ends only
        // when keepPreloading is cleared or the effect is cancelled by a new isLoading.
        while (isLoading && keepPreloading.value) {
            val totalDurationMs = 1400L
            val tickMs = 16L // 60fps
            val startMs = System.currentTimeMillis()
            
            // One sweep moves progress from 0 toward 1 over 1400 ms in steps of about 16 ms.
            // Progress is measured by wall clock, so late ticks skip ahead. At 700 ms the progress
            // is 0.5, which with 12 bars draws 6 bars.
            while (System.currentTimeMillis() - startMs < totalDurationMs) {
                val elapsed = System.currentTimeMillis() - startMs
                preloadAnimatedProgress.floatValue = elapsed.toFloat() / totalDurationMs
                delay(tickMs)
            }
            // Pinned to 1 so the row is full for the 100 ms hold before it resets to empty.
            preloadAnimatedProgress.floatValue = 1f
            
            // Short pause between loops
            delay(100L)
            preloadAnimatedProgress.floatValue = 0f
            
            // Check once more and avoid extra processing
            if (!isLoading || !keepPreloading.value) break
        }
    }

    // Runs again for each new amplitude array, and reads isPlaying at launch. It uses the same
    // 0.05 threshold as the draw branch, so preloading ends just as real bars become drawable.
    LaunchedEffect(displayedAmps) {
        // Don't do anything if not playing
        if (!isPlaying) return@LaunchedEffect
        
        // Check if we should stop preloading animation
        val hasSignificantAmplitude = displayedAmps.any { it > 0.05f }
        if (hasSignificantAmplitude && keepPreloading.value) {
            keepPreloading.value = false
        }
    }

    // Color gradient mode for visual effect - reuse to avoid recomposition
    var gradientMode by remember { mutableStateOf(0) }
    
    // Reuse bar heights storage
    val barHeights = remember { mutableStateOf(FloatArray(optimizedBarCount)) }
    
    // Gradient switching logic
    LaunchedEffect(isPlaying, keepPreloading.value) {
        // Restarts when isPlaying or the preload flag changes. Mode 0 is all red, 1 is all blue,
        // and 2 colours bars by rise. random may pick the same mode again.
        while (isPlaying && !keepPreloading.value) {
            delay(5000L) // Switch gradient mode every 5 seconds
            gradientMode = (0..2).random()
        }
    }

    // Reset bar heights when not playing
    if (!isPlaying && !keepPreloading.value) {
        // Runs during composition, so stopped playback zeroes the stored amplitudes that mode 2
        // compares against and returns the colour to red.
        barHeights.value = FloatArray(optimizedBarCount)
        gradientMode = 0
    }

    // Simplified modifier
    val finalModifier = modifier
        .fillMaxWidth()
        .height(90.dp)
        .clip(RoundedCornerShape(12.dp))
        .onGloballyPositioned { coordinates ->
            val y = coordinates.positionInRoot().y
            // An element whose top is above the root (negative y) or below the view's height
            // counts as hidden. State is written only on change, to avoid needless state writes.
            val visibleOnScreen = y >= 0 && y < view.height && (y + coordinates.size.height) > 0
            if (visibleOnScreen != isVisible.value) {
                isVisible.value = visibleOnScreen
            }
        }

    // Memoize draw scope function to avoid recreation
    val drawScope: DrawScope.() -> Unit = remember(isPlaying, optimizedBarCount, displayedAmps) {
    // Rebuilt only when playback, bar count or amplitudes change. Progress, flags, gradientMode
    // and barHeights are read through state at draw time, so their current values are used.
    drawBars@{
        if (!isVisible.value) return@drawBars // Early return if not visible
        
        // Optimize drawing calculations
        val canvasWidth = size.width
        val canvasHeight = size.height
        // Each bar takes its width plus 0.6 of that width as spacing, so n bars fill the width.
        // For example, 320 px and 12 bars give a bar width of about 16.7 px and spacing of 10 px,
        // and the first bar starts half a spacing in.
        val barWidth = canvasWidth / (1.6f * optimizedBarCount)
        val barSpacing = barWidth * 0.6f
        val maxBarHeight = canvasHeight * 0.85f
        // This floor keeps near-silent bars visible.
        val minBarHeight = 4.dp.toPx()
        val cornerRadiusPx = barCornerRadius.toPx() // Move px conversion outside the loop

        if (keepPreloading.value) {
            // Progress 0.5 with 12 bars lights 6 full-height bars from the left.
            val activeBars = (optimizedBarCount * preloadAnimatedProgress.floatValue).toInt().coerceIn(0, optimizedBarCount)
            
            // Draw preload bars with minimal calculations, no conditionals
            for (i in 0 until activeBars) {
                val barHeight = maxBarHeight
                val xOffset = i * (barWidth + barSpacing) + barSpacing / 2
                val yOffset = canvasHeight - barHeight // Calculate once
                
                drawRoundRect(
                    brush = preloadGradient,
                    topLeft = Offset(xOffset, yOffset),
                    size = Size(barWidth, barHeight),
                    cornerRadius = CornerRadius(cornerRadiusPx)
                )
            }
        } else if (isPlaying && displayedAmps.any { it > 0.05f }) {
            // Draw real amplitude bars
            
            // Create local copy with one allocation
            val targetHeights = barHeights.value.copyOf()
            
            for (i in 0 until optimizedBarCount) {
                val target = if (i < displayedAmps.size) 
                    displayedAmps[i] 
                else 
                    0f
                val previous = if (i < barHeights.value.size) barHeights.value[i] else 0f

                // The 0.15 lift keeps quiet bars tall. On a 100 px canvas the maximum height is 85
                // px, so a target of 0.3 gives 0.45 × 85 = 38.25 px.
                val rawHeight = (target + 0.15f).coerceIn(0f, 1f) * maxBarHeight
                val barHeight = rawHeight.coerceAtLeast(minBarHeight)
                
                // Simplified gradient selection
                val brush = when {
                    gradientMode == 0 -> redGradient
                    gradientMode == 1 -> blueGradient
                    // Mode 2 only: a bar is red when its amplitude rose by more than 0.015 since
                    // the last drawn frame, and blue otherwise.
                    target > previous + 0.015f -> redGradient
                    else -> blueGradient
                }

                val xOffset = i * (barWidth + barSpacing) + barSpacing / 2
                val yOffset = canvasHeight - barHeight

                drawRoundRect(
                    brush = brush,
                    topLeft = Offset(xOffset, yOffset),
                    size = Size(barWidth, barHeight),
                    cornerRadius = CornerRadius(cornerRadiusPx)
                )

                // Stores raw amplitudes, not pixel heights, for the next frame's rise check.
                // barHeights may be shorter than the bar count, hence the guard.
                if (i < targetHeights.size) {
                    targetHeights[i] = target
                }
            }
            
            // Store the drawn amplitudes, one assignment at the end
            barHeights.value = targetHeights
        } else {
            // Simple idle state
            val idleHeight = maxBarHeight * 0.3f
            
            for (i in 0 until optimizedBarCount) {
                val xOffset = i * (barWidth + barSpacing) + barSpacing / 2
                val yOffset = canvasHeight - idleHeight
                
                drawRoundRect(
                    brush = idleGradient,
                    topLeft = Offset(xOffset, yOffset),
                    size = Size(barWidth, idleHeight),
                    cornerRadius = CornerRadius(cornerRadiusPx)
                )
            }
        }
    }
    }

    // Main container
    Box(modifier = finalModifier) {
        // Horizontal padding narrows the canvas, and the bar layout maths uses this inner width.
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 8.dp, vertical = 1.dp),
            onDraw = drawScope
        )
        
        // Only show indicator if loading is requested
        if (isLoading) {
            // The spinner in the top-end corner follows isLoading alone, not the preload flag, so
            // it can stay visible after real bars appear.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(8.dp),
                contentAlignment = Alignment.TopEnd
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = Color(0xFF6C63FF),
                    strokeWidth = 2.dp
                )
            }
        }
    }
}
