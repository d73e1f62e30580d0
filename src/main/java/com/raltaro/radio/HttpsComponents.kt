/*
 * Compose pieces that show the HTTPS state of a station: a green lock action button that fades and
 * scales in, two countdown placeholders that move a primary-coloured arc around a ring, a dialog
 * offering to switch to HTTPS with an auto-switch toggle, a warning dialog for a self-signed
 * certificate, and an open-lock icon. The dialogs keep no state of their own and report choices
 * only through callbacks, so the caller decides whether each dialog is composed and owns the
 * autoSwitch value. The two countdowns keep their own remembered timer, which a LaunchedEffect
 * keyed on Unit starts once each time the composable enters composition.
 */
package com.raltaro.radio

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.scaleIn
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

// ==================== АНИМИРОВАННЫЙ HTTPS БАЙДЖ (зелёный замочек 🔒) ====================
@Composable
fun AnimatedHttpsButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    visible: Boolean = true,
    buttonSize: Dp = 56.dp
) {
    // Every dp below goes through sizes.dp, except buttonSize, which is used as given and scaled
    // by fractions.
    val sizes = rememberAdaptedSizes()
    // Enter runs a 300 ms fade together with a spring scale up from half size; no exit is passed,
    // so AnimatedVisibility falls back to its default exit when visible becomes false.
    val enterTransition = fadeIn(animationSpec = tween(300)) + scaleIn(animationSpec = spring(), initialScale = 0.5f)
    AnimatedVisibility(visible = visible, enter = enterTransition) {
        // Elevation is 8 at rest and rises to 12 while pressed.
        FloatingActionButton(
            onClick = onClick,
            modifier = modifier.size(buttonSize).scale(if (visible) 1.0f else 0.8f),
            shape = CircleShape,
            containerColor = AppColors.success,
            elevation = FloatingActionButtonDefaults.elevation(
                defaultElevation = sizes.dp(8),
                pressedElevation = sizes.dp(12)
            )
        ) {
            // The lock is half the button: a 56 dp button gets a 28 dp icon. A null content
            // description gives accessibility services no label for it.
            Icon(Icons.Default.Lock, null, Modifier.size(buttonSize * 0.5f), Color.White)
        }
    }
}

// ==================== HTTPS СКЕЛЕТОН ====================
@Composable
fun HttpsButtonSkeleton(
    modifier: Modifier = Modifier,
    timeoutMs: Long = 3000L
) {
    val sizes = rememberAdaptedSizes()
    // timeLeft starts at timeoutMs and survives recomposition; remember has no key and the effect
    // is keyed on Unit, so a later change to timeoutMs does not restart the countdown.
    var timeLeft by remember { mutableStateOf(timeoutMs) }
    var isTimerRunning by remember { mutableStateOf(false) }

    // Each tick waits 16 ms, about one frame, and subtracts 16. With 3000 ms: after 187 ticks 8 ms
    // remain, and the 188th tick leaves -8, which ends the loop. delay waits at least the given
    // time, so the real run can be longer than timeoutMs.
    LaunchedEffect(Unit) {
        timeLeft = timeoutMs
        isTimerRunning = true
        while (isTimerRunning && timeLeft > 0) {
            delay(16)
            timeLeft -= 16
        }
    }

    // progress falls from 1 towards 0 and can dip slightly below 0, for example -8 / 3000. A
    // timeoutMs of zero or less yields 1f instead of dividing by zero; with zero, the loop never
    // runs because timeLeft is already 0.
    val progress = if (timeoutMs > 0) timeLeft.toFloat() / timeoutMs else 1f

    Box(
        modifier = modifier
            .size(sizes.dp(56))
            .clip(CircleShape)
            .background(AppColors.primary.copy(alpha = 0.15f)),
        contentAlignment = Alignment.Center
    ) {
        // Сектор-таймер
        Canvas(modifier = Modifier.size(sizes.dp(48))) {
            // The arc has a fixed length of 54 degrees (15% of a full circle); only its start
            // angle moves.
            val sweepAngle = 360f * 0.15f
            // The radius is half the 48 dp canvas and the stroke is centred on that path, so half
            // the 3 dp stroke falls just outside the canvas but stays inside the 56 dp box.
            val radius = sizes.dp(48).toPx() / 2f

            drawCircle(
                color = AppColors.surfaceVariant,
                radius = radius,
                style = Stroke(width = sizes.dp(3).toPx())
            )
            // In Compose, 0 degrees points to 3 o'clock, so -90 is 12 o'clock. At progress 1 the
            // arc starts at -90 (top); at 0.5 it starts at 90 (bottom); at 0 it starts at 270,
            // back at the top after one clockwise turn.
            drawArc(
                color = AppColors.primary,
                startAngle = (1f - progress) * 360f - 90f,
                sweepAngle = sweepAngle,
                useCenter = false,
                style = Stroke(width = sizes.dp(3).toPx(), cap = StrokeCap.Round)
            )
        }

        // The lock is drawn at half alpha over the ring to mark the pending state.
        Icon(
            Icons.Default.Lock,
            null,
            Modifier.size(sizes.dp(20)),
            AppColors.primary.copy(alpha = 0.5f)
        )
    }
}

// ==================== ДИАЛОГ ПЕРЕКЛЮЧЕНИЯ НА HTTPS ====================
@Composable
fun HttpsSwitchDialog(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    onAutoSwitchChange: (Boolean) -> Unit,
    autoSwitch: Boolean,
    useRussianStrings: Boolean = false
) {
    // All resource strings are read on every composition, whether or not useRussianStrings
    // replaces them below.
    val sizes = rememberAdaptedSizes()
    val titleText = stringResource(R.string.https_switch_title)
    val bodyText = stringResource(R.string.https_switch_text)
    val autoSwitchLabel = stringResource(R.string.https_switch_auto)
    val autoSwitchDesc = stringResource(R.string.https_switch_auto_desc)
    val confirmText = stringResource(R.string.https_switch_confirm)
    val cancelText = stringResource(R.string.cancel)

    // A back press or an outside tap calls onDismiss, just like the cancel button. The dialog
    // never hides itself; the caller has to stop composing it.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(sizes.dp(8))
            ) {
                Icon(
                    Icons.Default.Lock,
                    null,
                    Modifier.size(sizes.dp(24)),
                    AppColors.success
                )
                // When useRussianStrings is true, this title and the texts below use fixed Russian
                // strings instead of the string resources.
                Text(
                    text = if (useRussianStrings) "Переключение на HTTPS" else titleText,
                    color = Color.White,
                    fontSize = sizes.sp(18),
                    fontWeight = FontWeight.Bold
                )
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(sizes.dp(12))) {
                // The body text uses a fixed light grey instead of a theme colour.
                Text(
                    text = if (useRussianStrings)
                        "Для этой станции доступно защищённое соединение HTTPS. Переключиться?"
                    else
                        bodyText,
                    color = Color(0xFFE0E0E0),
                    fontSize = sizes.sp(16)
                )
                HorizontalDivider(color = AppColors.surfaceVariant)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // SpaceBetween on the row keeps this text at the leading edge and the switch
                    // at the trailing edge.
                    Column(verticalArrangement = Arrangement.spacedBy(sizes.dp(2))) {
                        Text(
                            text = if (useRussianStrings)
                                "В будущем переключать на HTTPS автоматически"
                            else
                                autoSwitchDesc,
                            color = AppColors.onSurfaceVariant,
                            fontSize = sizes.sp(14)
                        )
                    }
                    // The switch is controlled: it shows the caller's autoSwitch and only forwards
                    // toggles. If the caller does not update autoSwitch in response, the switch
                    // returns to its old position on the next composition.
                    Switch(
                        checked = autoSwitch,
                        onCheckedChange = onAutoSwitchChange,
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = Color.White,
                            checkedTrackColor = AppColors.success,
                            uncheckedThumbColor = Color.White,
                            uncheckedTrackColor = AppColors.surfaceVariant
                        )
                    )
                }
            }
        },
        confirmButton = {
            Button(
                onClick = onConfirm,
                shape = RoundedCornerShape(sizes.dp(12)),
                colors = ButtonDefaults.buttonColors(
                    containerColor = AppColors.success,
                    contentColor = Color.White
                )
            ) {
                // Confirming only calls onConfirm; closing the dialog afterwards is up to the
                // caller.
                Text(
                    if (useRussianStrings) "Переключить" else confirmText,
                    fontSize = sizes.sp(16),
                    fontWeight = FontWeight.Bold
                )
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                colors = ButtonDefaults.textButtonColors(
                    contentColor = AppColors.onSurfaceVariant
                )
            ) {
                Text(
                    if (useRussianStrings) "Отмена" else cancelText,
                    fontSize = sizes.sp(14)
                )
            }
        },
        shape = RoundedCornerShape(sizes.dp(16)),
        containerColor = AppColors.surface
    )
}

// ==================== ДИАЛОГ САМОПОДПИСАННОГО СЕРТИФИКАТА ====================
@Composable
fun SelfSignedCertificateDialog(
    onDismiss: () -> Unit,
    isSelfSigned: Boolean = false
) {
    // isSelfSigned true selects the fixed Russian texts below; false uses these resource strings.
    // Both paths show the same layout.
    val sizes = rememberAdaptedSizes()
    val titleText = stringResource(R.string.self_signed_title)
    val bodyText = stringResource(R.string.self_signed_text)
    val recommendText = stringResource(R.string.self_signed_recommend)
    val okText = stringResource(R.string.self_signed_ok)

    // The dialog has one action only. The OK button, a back press and an outside tap all lead to
    // onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(sizes.dp(8))
            ) {
                Icon(
                    Icons.Default.Warning,
                    null,
                    Modifier.size(sizes.dp(24)),
                    AppColors.warning
                )
                Text(
                    text = if (isSelfSigned) "⚠️ Самоподписанный сертификат" else titleText,
                    color = Color.White,
                    fontSize = sizes.sp(18),
                    fontWeight = FontWeight.Bold
                )
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(sizes.dp(8))) {
                Text(
                    text = if (isSelfSigned)
                        "HTTPS доступен, но сервер использует самоподписанный сертификат. Воспроизведение может быть недоступно."
                    else
                        bodyText,
                    color = Color(0xFFE0E0E0),
                    fontSize = sizes.sp(14)
                )
                // The recommendation sits in a card tinted with the warning colour at 10% alpha,
                // separate from the main text.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = AppColors.warning.copy(alpha = 0.1f)),
                    shape = RoundedCornerShape(sizes.dp(8))
                ) {
                    Text(
                        text = if (isSelfSigned)
                            "💡 Рекомендуется использовать HTTP версию для этой станции"
                        else
                            recommendText,
                        modifier = Modifier.padding(sizes.dp(12)),
                        color = AppColors.warning,
                        fontSize = sizes.sp(12)
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = onDismiss,
                colors = ButtonDefaults.textButtonColors(contentColor = AppColors.warning)
            ) {
                // The only button reuses onDismiss; no separate accept callback exists.
                Text(
                    if (isSelfSigned) "Понятно" else okText,
                    fontSize = sizes.sp(14)
                )
            }
        },
        shape = RoundedCornerShape(sizes.dp(16)),
        containerColor = AppColors.surface
    )
}

// ==================== АНИМИРОВАННЫЙ СКЕЛЕТОН HTTPS ====================
@Composable
fun AnimatedHttpsSkeleton(
    modifier: Modifier = Modifier,
    timeoutMs: Long = 3000L,
    buttonSize: Dp = 56.dp
) {
    // Same countdown as HttpsButtonSkeleton, but here the arc keeps a fixed 90-degree span at the
    // top and the whole canvas rotates.
    val sizes = rememberAdaptedSizes()
    var timeLeft by remember { mutableStateOf(timeoutMs) }
    var isTimerRunning by remember { mutableStateOf(false) }

    // pulseScale swings between 1 and 1.1, taking 800 ms each way and reversing at each end.
    val pulseScale by rememberInfiniteTransition(label = "pulse").animateFloat(
        initialValue = 1f,
        targetValue = 1.1f,
        animationSpec = infiniteRepeatable(
            animation = tween(800, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "pulseScale"
    )

    // Identical 16 ms loop: with the default 3000 ms, it stops after 188 ticks with timeLeft at
    // -8.
    LaunchedEffect(Unit) {
        timeLeft = timeoutMs
        isTimerRunning = true
        while (isTimerRunning && timeLeft > 0) {
            delay(16)
            timeLeft -= 16
        }
    }

    // As in the other skeleton, progress goes from 1 to about 0, and falls back to 1f when
    // timeoutMs is not positive.
    val progress = if (timeoutMs > 0) timeLeft.toFloat() / timeoutMs else 1f
    // The target turn is (1 - progress) * 360, so progress 0.25 aims at 270 degrees. The target
    // changes every 16 ms while each tween lasts 300 ms, so the rotation keeps being retargeted
    // and trails the timer smoothly.
    val rotationAnimation by animateFloatAsState(
        targetValue = (1f - progress) * 360f,
        animationSpec = tween(300, easing = LinearEasing),
        label = "rotation"
    )

    // Only the caller's modifier sizes the box; the canvas inside is 85% of buttonSize, about 47.6
    // dp for 56 dp, and its radius comes from the smaller side.
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // Вращающийся сектор таймера
        Canvas(
            modifier = Modifier.size(buttonSize * 0.85f).rotate(rotationAnimation),
            onDraw = {
                val sweepAngle = 90f
                val radius = size.minDimension / 2f

                // Фоновое кольцо
                drawCircle(
                    color = AppColors.surfaceVariant,
                    radius = radius,
                    style = Stroke(width = sizes.dp(3).toPx())
                )

                // Дуга сектора
                drawArc(
                    color = AppColors.primary,
                    startAngle = -90f,
                    sweepAngle = sweepAngle,
                    useCenter = false,
                    style = Stroke(width = sizes.dp(3).toPx(), cap = StrokeCap.Round)
                )
            }
        )

        // Анимированный замок
        val iconScale by animateFloatAsState(
            targetValue = if (progress > 0.3f) 1f else 0.8f,
            animationSpec = spring(
                dampingRatio = Spring.DampingRatioMediumBouncy,
                stiffness = Spring.StiffnessLow
            ),
            label = "lockScale"
        )

        // The lock is 35% of buttonSize, 19.6 dp at 56 dp. It springs with a bounce down to 0.8
        // once progress reaches 0.3 or less, which with 3000 ms is when 900 ms remain, roughly
        // 2100 ms in.
        Icon(
            Icons.Default.Lock,
            null,
            Modifier.size(buttonSize * 0.35f).scale(iconScale),
            AppColors.primary.copy(alpha = 0.5f)
        )
    }
}

/**
 * Shows a white open-lock icon at 45% of iconSize, 25.2 dp for the 56 dp default, centred in a box
 * that the caller's modifier sizes.
 */
@Composable
fun AnimatedHttpStatus(
    modifier: Modifier = Modifier,
    iconSize: Dp = 56.dp
) {
    // pulseAlpha moves between 0.3 and 0.7 over 1200 ms each way, reversing at each end.
    val pulseAlpha by rememberInfiniteTransition(label = "pulse").animateFloat(
        initialValue = 0.3f,
        targetValue = 0.7f,
        animationSpec = infiniteRepeatable(
            animation = tween(1200, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "pulseAlpha"
    )

    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // The icon colour is fixed white, independent of pulseAlpha, and it has no content
        // description.
        Icon(
            Icons.Default.LockOpen,
            null,
            Modifier.size(iconSize * 0.45f),
            Color.White
        )
    }
}
