/*
 * Shows a full-screen modal card about adding a track to a blacklist or removing it from one, with
 * an optional countdown that confirms by itself when it runs out. The caller owns visibility
 * through isVisible and is expected to hide the dialog from onDismiss, which every button and the
 * countdown end by calling. showTimer picks the mode. With it, the card counts down from
 * autoDismissDelay, draws a shrinking progress ring, offers a list button and a cancel button, and
 * calls onConfirm only when the countdown expires. Without it, a single button calls onConfirm and
 * then onDismiss, and isAddAction only switches the labels between inline text literals and string
 * resources.
 */
package com.raltaro.radio

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.delay

/**
 * autoDismissDelay is in milliseconds and is counted down in 100 ms steps. onConfirm defaults to a
 * no-op, so a caller that leaves it out gets a countdown that only dismisses. The title, body and
 * button labels are chosen from the pair isAddAction and showTimer.
 */
@Composable
fun CustomSnackbar(
    message: String,
    trackName: String,
    isVisible: Boolean,
    showTimer: Boolean = false,
    onDismiss: () -> Unit,
    onGoToList: () -> Unit,
    onConfirm: () -> Unit = {},
    autoDismissDelay: Long = 5000,
    isAddAction: Boolean = false
) {
    val sizes = rememberAdaptedSizes()
    val coroutineScope = rememberCoroutineScope()
    // Set just before onConfirm runs from the countdown, so the expiry branch can fire at most
    // once per showing. While it is true a new countdown will not start, and only the hide effect
    // below clears it.
    var isConfirmed by remember { mutableStateOf(false) }
    // Remaining countdown in milliseconds. remember has no key, so a later change to
    // autoDismissDelay reaches this value only through the two effects, which reassign it at
    // countdown start and on hide.
    var timeLeft by remember { mutableStateOf(autoDismissDelay) }
    // Loop condition for the countdown; it becomes false only when the dialog is hidden.
    var isTimerRunning by remember { mutableStateOf(false) }

    val addToBlacklist = stringResource(R.string.add_to_blacklist)
    val removedFromBlacklistTitle = stringResource(R.string.removed_from_blacklist_title)
    val blacklistRemovedTrack = stringResource(R.string.blacklist_removed_track)
    val removeFromBlacklistTitle = stringResource(R.string.remove_from_blacklist_title)
    val autoHide = stringResource(R.string.auto_hide)
    val blacklistAddTrack = stringResource(R.string.blacklist_add_track)
    val trackRemovedFromList = stringResource(R.string.track_removed_from_list)
    val list = stringResource(R.string.list)
    val cancel = stringResource(R.string.cancel)
    val close = stringResource(R.string.close)
    val ok = stringResource(R.string.ok)

    // Keyed on isVisible and showTimer, so a change to either cancels any running loop and re-runs
    // this block. Hiding the dialog therefore stops a countdown before it can reach onConfirm.
    LaunchedEffect(isVisible, showTimer) {
        if (isVisible && showTimer && !isConfirmed) {
            timeLeft = autoDismissDelay
            isTimerRunning = true

            // With the default 5000 ms this runs 50 ticks of about 100 ms. A delay that is not a
            // multiple of 100 overshoots: 250 becomes 150, then 50, then -50, and the loop ends
            // with timeLeft below zero.
            while (isTimerRunning && timeLeft > 0) {
                delay(100)
                timeLeft -= 100
            }

            // Expiry path. isConfirmed is set first, then onConfirm runs, then onDismiss runs, so
            // the caller sees the confirmation before it is asked to hide the dialog.
            if (timeLeft <= 0 && !isConfirmed) {
                isConfirmed = true
                onConfirm()
                onDismiss()
            }
        }
    }

    // Puts the flag, the loop condition and the remaining time back to their starting values
    // whenever the dialog is hidden, so the next showing counts down from the full
    // autoDismissDelay again.
    LaunchedEffect(isVisible) {
        if (!isVisible) {
            isConfirmed = false
            isTimerRunning = false
            timeLeft = autoDismissDelay
        }
    }

    // Recomputed on every tick because it is keyed on timeLeft. For 3400 ms it gives 3400 / 1000 =
    // 3 and (3400 % 1000) / 100 = 4, so "3.4". An overshoot value of -50 gives 0 and 0, so "0.0".
    val timerText = remember(timeLeft) {
        val remainingSeconds = (timeLeft / 1000).toInt()
        val milliseconds = (timeLeft % 1000) / 100
        String.format("%d.%d", remainingSeconds, milliseconds)
    }
    // Fraction of the delay still left, used for the ring. 3400 of 5000 gives 0.68. A delay of
    // zero or less falls back to 1f, which draws a full ring.
    val timerProgress = if (autoDismissDelay > 0) timeLeft.toFloat() / autoDismissDelay else 1f

    // When isVisible is false nothing is composed, but the remembered state above stays in place
    // for the next showing.
    if (isVisible) {
        // A system dismiss request, such as back, goes straight to onDismiss and never to
        // onConfirm. Turning off the platform default width lets the content below span the whole
        // window.
        Dialog(
            onDismissRequest = { onDismiss() },
            properties = DialogProperties(
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false
            )
        ) {
            // Half-transparent black backdrop over the full window. The empty click handler
            // absorbs taps on it, so they do nothing.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.5f))
                    .clickable { },
                contentAlignment = Alignment.Center
            ) {
                // The card has a fixed height. All dimensions and font sizes pass through sizes.dp
                // and sizes.sp from rememberAdaptedSizes.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(sizes.dp(480))
                        .padding(sizes.dp(0)),
                    shape = RoundedCornerShape(sizes.dp(16)),
                    colors = CardDefaults.cardColors(
                        containerColor = AppColors.surface
                    ),
                    elevation = CardDefaults.cardElevation(
                        defaultElevation = sizes.dp(24)
                    )
                ) {
                    // SpaceBetween keeps the header block at the top and the button row at the
                    // bottom. The weighted track-name box between them takes the remaining height.
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(sizes.dp(20)),
                        verticalArrangement = Arrangement.SpaceBetween
                    ) {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(sizes.dp(8))
                        ) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(sizes.dp(8))
                            ) {
                                Column(
                                    verticalArrangement = Arrangement.Top
                                ) {
                                    // Title choice: showTimer selects the add wording and its
                                    // absence the remove wording. isAddAction selects inline
                                    // literals over string resources.
                                    Text(
                                        text = if (isAddAction) {
                                            if (showTimer) {
                                                "Добавить в чёрный список?"
                                            } else {
                                                "Удалить из чёрного списка?"
                                            }
                                        } else {
                                            if (showTimer) addToBlacklist else removeFromBlacklistTitle
                                        },
                                        color = Color.White,
                                        fontSize = sizes.sp(20),
                                        fontWeight = FontWeight.Bold
                                    )

                                    // The countdown label and ring are shown only in timer mode.
                                    if (showTimer) {
                                        Row(
                                            verticalAlignment = Alignment.CenterVertically,
                                            horizontalArrangement = Arrangement.spacedBy(sizes.dp(8))
                                        ) {
                                            Text(
                                                text = if (isAddAction) {
                                                    "⏳ Автоскрытие..."
                                                } else {
                                                    autoHide
                                                },
                                                color = AppColors.success,
                                                fontSize = sizes.sp(14)
                                            )

                                            Box(
                                                modifier = Modifier
                                                    .size(sizes.dp(24)),
                                                contentAlignment = Alignment.Center
                                            ) {
                                                // Draws a thin full circle as the track, then an arc
                                                // over it for the time remaining.
                                                Canvas(modifier = Modifier.fillMaxSize()) {
                                                    drawCircle(
                                                        color = AppColors.surfaceVariant,
                                                        radius = size.minDimension / 2,
                                                        style = Stroke(width = sizes.dp(2).toPx())
                                                    )

                                                    // The arc starts at -90 degrees, the top of the
                                                    // circle, and sweeps clockwise. At 0.68 it covers
                                                    // 244.8 degrees and shrinks toward zero as time runs
                                                    // out.
                                                    val animatedSweepAngle = 360f * timerProgress

                                                    drawArc(
                                                        color = AppColors.success,
                                                        startAngle = -90f,
                                                        sweepAngle = animatedSweepAngle,
                                                        useCenter = false,
                                                        style = Stroke(
                                                            width = sizes.dp(2).toPx(),
                                                            cap = StrokeCap.Round
                                                        )
                                                    )
                                                }

                                                // The seconds text is centred inside the ring by the
                                                // enclosing Box.
                                                Text(
                                                    text = timerText,
                                                    color = AppColors.success,
                                                    fontSize = sizes.sp(8),
                                                    fontWeight = FontWeight.Bold
                                                )
                                            }
                                        }
                                    }
                                }
                            }

                            HorizontalDivider(
                                modifier = Modifier.padding(vertical = sizes.dp(8)),
                                color = AppColors.surfaceVariant
                            )

                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(sizes.dp(8))
                            ) {
                                Column(
                                    verticalArrangement = Arrangement.Top
                                ) {
                                    // Body text follows the same isAddAction and showTimer choice
                                    // as the title.
                                    Text(
                                        text = if (isAddAction) {
                                            if (showTimer) {
                                                "Трек будет добавлен в чёрный список. При наличии совпадений, список избранных станций переключится автоматически."
                                            } else {
                                                "Трек будет исключён из чёрного списка."
                                            }
                                        } else {
                                            if (showTimer) blacklistAddTrack else blacklistRemovedTrack
                                        },
                                        color = Color.White,
                                        fontSize = sizes.sp(17),
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            }
                        }

                        // The weight makes this box absorb the spare height of the card, so the
                        // track name sits centred between the header and the buttons.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = trackName,
                                modifier = Modifier.fillMaxWidth(),
                                color = Color(0xFFE0E0E0),
                                fontSize = sizes.sp(22),
                                fontWeight = FontWeight.Medium,
                                textAlign = TextAlign.Center
                            )
                        }

                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = sizes.dp(8)),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Timer mode adds a list button before the cancel button. The two 0.4
                            // weights split the width left after the 16 dp spacer into equal
                            // halves.
                            if (showTimer) {
                                // Calls onGoToList and then onDismiss without calling onConfirm.
                                // Leaving through the list skips the confirmation, provided the
                                // caller hides the dialog and so cancels the countdown.
                                Button(
                                    onClick = {
                                        onGoToList()
                                        onDismiss()
                                    },
                                    modifier = Modifier
                                        .height(sizes.dp(48))
                                        .weight(0.4f),
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = AppColors.primary,
                                        contentColor = Color.White
                                    ),
                                    shape = RoundedCornerShape(sizes.dp(12))
                                ) {
                                    Row(
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(sizes.dp(8))
                                    ) {
                                        Icon(
                                            imageVector = Icons.AutoMirrored.Filled.List,
                                            contentDescription = if (isAddAction) "Список" else list,
                                            modifier = Modifier.size(sizes.dp(20))
                                        )
                                        Text(
                                            text = if (isAddAction) "Список" else list,
                                            color = Color.White,
                                            fontSize = sizes.sp(18),
                                            fontWeight = FontWeight.Bold
                                        )
                                    }
                                }

                                Spacer(Modifier.width(sizes.dp(16)))
                            }

                            // In timer mode this button only dismisses, acting as cancel. Without
                            // the timer it calls onConfirm first, so the user confirms by closing.
                            // When it is the only weighted child in the row, it takes all the
                            // remaining width whatever its weight value.
                            TextButton(
                                onClick = {
                                    if (!showTimer) {
                                        onConfirm()
                                    }
                                    onDismiss()
                                },
                                modifier = Modifier
                                    .height(sizes.dp(48))
                                    .weight(if (showTimer) 0.4f else 0.6f),
                                colors = ButtonDefaults.textButtonColors(
                                    contentColor = if (showTimer) AppColors.onSurfaceVariant else AppColors.success
                                )
                            ) {
                                // The label reads as cancel in timer mode and as close otherwise,
                                // with isAddAction again choosing literals over resources.
                                Text(
                                    text = if (showTimer) {
                                        if (isAddAction) "Отмена" else cancel
                                    } else {
                                        if (isAddAction) "Закрыть" else close
                                    },
                                    fontSize = sizes.sp(16)
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
