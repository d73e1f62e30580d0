/*
 * Shows a small pill with either a caller-supplied status string or a memory reading from
 * StorageManager, and shows it only while playing.
 */
package com.raltaro.radio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun MemoryIndicator(
    modifier: Modifier = Modifier,
    isPlaying: Boolean = false,
    statusText: String = "N/A"
) {
    // Returning early emits nothing, so the composable takes no space when playback is stopped.
    if (!isPlaying) return

    val context = LocalContext.current
    // remember keeps one StorageManager across recompositions instead of building a new one each
    // time.
    val storageManager = remember { StorageManager(context) }
    
    // The default text "N/A" marks that no override was given, so memory is read from the storage
    // manager instead.
    val displayText = if (statusText != "N/A") {
        statusText
    } else {
        val memoryState = storageManager.getMemoryState()
        val memUsageMB = memoryState.first
        val isLowMemory = memoryState.second
        val isCriticallyLow = memoryState.third
        
        // A reading of zero or less shows a placeholder; otherwise critical is checked before low,
        // so a reading of 123.7 flagged both low and critical shows the red dot and 123MB.
        if (memUsageMB > 0) {
            val statusEmoji = when {
                isCriticallyLow -> "🔴"
                isLowMemory -> "🟡"
                else -> "🟢"
            }
            "$statusEmoji ${memUsageMB.toInt()}MB"
        } else {
            "⚪ N/A"
        }
    }
    
    Surface(
        modifier = modifier
            .width(if (isPlaying) 100.dp else 60.dp)
            .height(24.dp),
        shape = MaterialTheme.shapes.small
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 6.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = displayText,
                color = Color.White,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )
        }
    }
}
