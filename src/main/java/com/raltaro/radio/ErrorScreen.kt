/*
 * Renders a stateless full-screen error view in which the caller owns every action: the back
 * button calls onBack and the retry button calls onRetry. Every padding, gap, corner, icon size
 * and font size goes through sizes.dp or sizes.sp, so scaling is decided by the AdaptedSizes
 * object rather than by fixed units.
 */
package com.raltaro.radio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Error
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign

// Error screen: an error icon and message, with a back button and a retry button laid
// out in a row, sized through the supplied adapted sizes.
@Composable
fun ErrorScreen(
    errorMessage: String,
    onRetry: () -> Unit,
    onBack: () -> Unit,
    useDefaultLabels: Boolean = false,
    sizes: AdaptedSizes
) {
    // Both resource labels are resolved on every composition, but they are shown only when
    // useDefaultLabels is false; otherwise the fixed literals below replace them whatever the
    // resources hold.
    val backLabel = stringResource(R.string.error_back)
    val retryLabel = stringResource(R.string.retry)
    // Filling the whole space and centering keeps the column in the middle of the screen whatever
    // its height.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.padding(sizes.dp(32)),
            verticalArrangement = Arrangement.spacedBy(sizes.dp(16)),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The null contentDescription leaves the icon decorative for accessibility, so the
            // message text alone carries the error.
            Icon(
                imageVector = Icons.Default.Error,
                contentDescription = null,
                modifier = Modifier.size(sizes.dp(64)),
                tint = MaterialTheme.colorScheme.error
            )
            Text(
                text = errorMessage,
                color = MaterialTheme.colorScheme.error,
                fontSize = sizes.sp(16),
                textAlign = TextAlign.Center
            )
            // With equal weights the buttons split the width left after the gap, each getting (W −
            // G) / 2; for example, a 300 dp row and a 12 dp gap give 144 dp per button. Top
            // alignment keeps their tops level if one label wraps to more lines.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(sizes.dp(12)),
                verticalAlignment = Alignment.Top
            ) {
                Button(
                    onClick = onBack,
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(sizes.dp(12)),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.surfaceVariant
                    )
                ) {
                    Text(
                        if (useDefaultLabels) "Назад" else backLabel,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = sizes.sp(14)
                    )
                }
                // The retry button's label is fixed white rather than taken from the theme, unlike
                // the back button's onSurfaceVariant label.
                Button(
                    onClick = onRetry,
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(sizes.dp(12)),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.primary
                    )
                ) {
                    Text(
                        if (useDefaultLabels) "Повторить" else retryLabel,
                        color = Color.White,
                        fontSize = sizes.sp(14)
                    )
                }
            }
        }
    }
}
