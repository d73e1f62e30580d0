/*
 * Draws a circular badge showing a station number, with the circle and text sized by how many
 * digits the number has. getNumberStyle picks a NumberStyle for the number's digit range, and
 * StationNumberBadge applies it to a clipped, bordered Box that holds an offset Text.
 */
package com.raltaro.radio

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Thresholds are checked from largest down, so 150 matches the first branch; zero and negative
 * numbers fall through to the else branch.
 */
fun getNumberStyle(number: Int): NumberStyle {
    return when {
        number >= 100 -> NumberStyle(32.dp, 7.sp, 0.dp, (-1).dp) // 3位数
        number >= 10 -> NumberStyle(28.dp, 9.sp, 0.dp, (-2).dp)   // 2位数
        else -> NumberStyle(24.dp, 12.sp, 0.5.dp, (-4).dp)        // 1位数
    }
}

@Composable
fun StationNumberBadge(number: Int, modifier: Modifier = Modifier) {
    val style = getNumberStyle(number)
    
    // Clip comes before background so the translucent fill stays inside the circle.
    Box(
        modifier = modifier
            .size(style.boxSize)
            .clip(CircleShape)
            .background(Color(0xFF6C63FF).copy(alpha = 0.4f))
            .border(0.1.dp, Color.White, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // The style's offsets shift the text away from the box's centred alignment.
        Text(
            text = number.toString(),
            color = Color.White,
            fontSize = style.fontSize,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.offset(x = style.offsetX, y = style.offsetY)
        )
    }
}
