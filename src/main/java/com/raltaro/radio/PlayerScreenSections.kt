/*
 * Builds the stream-details dialog for the player screen. A TrackHistory entry supplies the title,
 * station name and stream URL, and a StreamDetails snapshot supplies the online status, names,
 * bitrate and listener counts. Blank text fields are dropped instead of leaving empty lines. The
 * copy and share buttons pass the stream URL to copyToClipboard and shareStream.
 */
package com.raltaro.radio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

// Диалог со сведениями о треке и потоке: название, слушатели, битрейт, адрес потока.
@Composable
fun StreamDetailsDialog(
    trackHistory: TrackHistory,
    details: StreamDetails,
    onDismiss: () -> Unit,
    isWide: Boolean,
    showExtended: Boolean
) {
    // The context is captured here, during composition, because the button lambdas below run
    // later, outside composition, where LocalContext cannot be read.
    val context = LocalContext.current
    // rememberAdaptedSizes supplies the scaled dp and sp values for the spacing, font sizes and
    // corner radius of this dialog.
    val sizes = rememberAdaptedSizes()
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                text = trackHistory.trackName,
                style = if (isWide) MaterialTheme.typography.headlineSmall else MaterialTheme.typography.titleMedium
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(sizes.dp(6))) {
                Text(trackHistory.stationName, color = AppColors.primary, fontWeight = FontWeight.Bold)
                Text(
                    text = stringResource(if (details.isOnline) R.string.stream_status_online else R.string.stream_status_offline),
                    color = if (details.isOnline) AppColors.success else AppColors.error
                )
                // Only non-blank strings become Text lines. A stream that reports only a genre
                // shows just that one line, so empty fields leave no gaps.
                listOf(details.streamName, details.streamTitle, details.genre)
                    .filter { it.isNotBlank() }
                    .forEach { Text(it) }
                // A bitrate of zero or less hides this line. A bitrate of 128 with contentType
                // audio/mpeg shows "128 kbps audio/mpeg".
                if (details.bitrate > 0) Text("${details.bitrate} kbps ${details.contentType}")
                // The line appears if either count is positive, so 0 current and 40 peak still
                // shows "0 / 40".
                if (details.listenersCurrent > 0 || details.listenersPeak > 0) {
                    Text("👥 ${details.listenersCurrent} / ${details.listenersPeak}")
                }
                // showExtended adds the descriptive fields and errorMessage in smaller, dimmer
                // text, again skipping the blank ones.
                if (showExtended) {
                    listOf(details.streamDescription, details.streamAnnotation, details.streamInfo, details.errorMessage)
                        .filter { it.isNotBlank() }
                        .forEach { Text(it, color = AppColors.onSurfaceVariant, fontSize = sizes.sp(12)) }
                }
                // SelectionContainer lets the user select the URL text by hand, as well as copying
                // it with the button below.
                SelectionContainer {
                    Text(trackHistory.streamUrl, color = AppColors.onSurfaceVariant, fontSize = sizes.sp(11))
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.close)) }
        },
        dismissButton = {
            Row {
                // Neither the copy button nor the share button calls onDismiss, so the dialog
                // stays open after either action.
                IconButton(onClick = { copyToClipboard(context, trackHistory.streamUrl) }) {
                    Icon(Icons.Default.ContentCopy, contentDescription = "URL")
                }
                IconButton(onClick = {
                    shareStream(context, trackHistory.streamUrl, trackHistory.trackName, trackHistory.stationName)
                }) { Icon(Icons.Default.Share, contentDescription = stringResource(R.string.share_stream)) }
            }
        },
        shape = RoundedCornerShape(sizes.dp(20)),
        containerColor = AppColors.surface
    )
}
