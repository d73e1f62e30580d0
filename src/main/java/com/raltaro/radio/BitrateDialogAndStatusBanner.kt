/*
 * Renders two Compose pieces for the radio screen: a dialog for picking a bitrate and a
 * dismissible status banner. Neither keeps state of its own: visibility, the current selection and
 * dismissal all come from the caller through parameters and callbacks. Text sizes and spacing are
 * scaled through the passed AdaptedSizes, and the banner's colours come from AppColors.
 */
package com.raltaro.radio

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.zIndex

/**
 * Shows the list of bitrates only while show is true. Picking a row calls onSelect with that
 * bitrate and does not close the dialog, so the caller must clear show itself. The confirm button
 * only calls onDismiss.
 */
@Composable
fun BitrateDialog(
    show: Boolean,
    bitrates: List<Int>,
    selected: Int,
    onDismiss: () -> Unit,
    onSelect: (Int) -> Unit,
    allEnabled: Boolean = false,
    sizes: AdaptedSizes
) {
    stringResource(R.string.all)
    val cancel = stringResource(R.string.cancel)
    val bitrateAll = stringResource(R.string.bitrate_all)
    val minimumBitrate = stringResource(R.string.minimum_bitrate)

    // When show is false nothing is composed, so the caller alone decides whether the dialog
    // exists.
    if (show) {
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                TextButton(onClick = onDismiss) {
                    // With allEnabled set, the cancel, title and "all" labels use fixed literal
                    // text instead of string resources.
                    Text(
                        text = if (allEnabled) "Отмена" else cancel,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = sizes.sp(14)
                    )
                }
            },
            title = {
                Text(
                    text = if (allEnabled) "Минимальный битрейт" else minimumBitrate,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = sizes.sp(18)
                )
            },
            text = {
                Column {
                    // Adds one full-width button per entry, in list order, so duplicate values
                    // give duplicate rows and an empty list gives an empty body.
                    bitrates.forEach { bitrate ->
                        TextButton(
                            onClick = { onSelect(bitrate) },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            // A value of 0 shows the "all" label; any other value is printed with
                            // its unit, so 128 shows as "128 kbps". The highlight compares values,
                            // so if selected matches no entry, no row is highlighted.
                            Text(
                                text = if (bitrate == 0) (if (allEnabled) "Все" else bitrateAll) else "$bitrate kbps",
                                color = if (selected == bitrate) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                                fontSize = sizes.sp(14)
                            )
                        }
                    }
                }
            },
            containerColor = MaterialTheme.colorScheme.surface
        )
    }
}

/**
 * Always drawn when composed; the caller removes it after onDismiss.
 */
@Composable
fun StatusMessageBanner(
    message: String,
    onDismiss: () -> Unit,
    isError: Boolean = false,
    sizes: AdaptedSizes
) {
    val close = stringResource(R.string.close)

    // zIndex(1f) draws the card above siblings in the same parent that have a lower zIndex.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(sizes.dp(16))
            .zIndex(1f),
        shape = RoundedCornerShape(sizes.dp(12)),
        colors = CardDefaults.cardColors(containerColor = AppColors.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = sizes.dp(8))
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(sizes.dp(16)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f gives the message all the width left over, so a long message wraps and the
            // close button stays visible. Error messages use the error colour and all others use
            // the success colour.
            Text(
                text = message,
                color = if (isError) AppColors.error else AppColors.success,
                fontSize = sizes.sp(14),
                modifier = Modifier.weight(1f)
            )
            Spacer(modifier = Modifier.width(sizes.dp(12)))
            // The close button only calls onDismiss and leaves hiding the banner to the caller.
            androidx.compose.material3.TextButton(onClick = onDismiss) {
                Text(
                    text = close,
                    color = AppColors.textSecondary,
                    fontSize = sizes.sp(12)
                )
            }
        }
    }
}
