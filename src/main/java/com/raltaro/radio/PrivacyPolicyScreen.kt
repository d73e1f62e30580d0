/*
 * Shows the app's privacy policy in one of three modes and renders its text through a small markup
 * converter that keeps only line breaks and bold runs. PrivacyPolicyScreen resolves every label
 * from string resources, reads the stored acceptance flag and time from StorageManager, and then
 * picks a mode. If the policy is stored as accepted and the screen is not a dialog, it shows a
 * read-only view with the acceptance date. Otherwise it shows a dialog or a screen with a top bar,
 * both built from PrivacyPolicyContent. PrivacyPolicyContent can keep Accept disabled until the
 * user has scrolled the text to its end, and both modes pass their policy text through HtmlText.
 */
package com.raltaro.radio

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Composable для отрисовки простого HTML-текста (полужирный).
 */
@Composable
fun HtmlText(html: String, modifier: Modifier = Modifier, color: Color = Color.Unspecified) {
    // Only the line height of the rendered text depends on these sizes; the bold runs and line
    // breaks are built below without them.
    val sizes = rememberAdaptedSizes()
    
    // Both self-closing spellings become newlines before matching, so bold spans can contain
    // breaks. A bare "<br>" or any other tag is not handled here and stays in the output as
    // literal text.
    val replaced = html.replace("<br/>", "\n").replace("<br />", "\n")
    
    // Walks the matches from left to right, copying the plain text between them as is and
    // appending each match's inner text in bold. For "A<br/><b>B</b>C", the replaced string is
    // "A\n<b>B</b>C". The match spans indices 2..9, so "A\n" is copied, "B" is added in bold,
    // lastIndex becomes 10, and "C" is copied by the tail step.
    val result = buildAnnotatedString {
        // The lazy .*? stops at the first closing tag, so "<b>x</b> y <b>z</b>" gives two bold
        // runs, not one. A pair with mixed tags such as "<b>x</strong>" does not match and stays
        // literal. DOT_MATCHES_ALL lets a bold run span the newlines inserted above.
        val regex = Regex("<b>(.*?)</b>|<strong>(.*?)</strong>", RegexOption.DOT_MATCHES_ALL)
        // End index, exclusive, of the last text already appended; the gap from here to the next
        // match is plain text.
        var lastIndex = 0
        
        regex.findAll(replaced).forEach { match ->
            val start = match.range.first
            // IntRange.last is inclusive, so one is added to get the exclusive end used by
            // substring and by the next gap.
            val end = match.range.last + 1
            
            // Skipped when a match starts right where the previous one ended, so no empty segment
            // is appended.
            if (start > lastIndex) {
                append(replaced.substring(lastIndex, start))
            }
            
            // Kotlin gives an empty string for a group that did not take part in the match. A
            // <strong> match therefore has an empty group 1 and falls back to group 2. An empty
            // <b></b> yields an empty bold run.
            val contentValue = match.groupValues[1]
            val strongContent = if (contentValue.isNotEmpty()) contentValue else match.groupValues[2]
            
            withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                append(strongContent)
            }
            
            // Inner tags are dropped from the output: only the group text was appended above.
            lastIndex = end
        }
        
        // Appends the text after the last match; with no matches at all this copies the whole
        // string.
        if (lastIndex < replaced.length) {
            append(replaced.substring(lastIndex))
        }
    }
    
    // Only the color of the current text style is overridden; Color.Unspecified leaves the ambient
    // text color in effect.
    Text(
        text = result,
        modifier = modifier,
        lineHeight = sizes.sp(20),
        style = LocalTextStyle.current.copy(color = color)
    )
}

/**
 * Экран отображения политики конфиденциальности.
 *
 * @param onBack Callback для возврата назад
 * @param useDefaultLabels Если true, использует встроенные русские надписи вместо строковых ресурсов
 * @param isDialog Если true, отображается как диалог поверх текущего экрана
 * @param isAccepted Показывать ли отметку о том, что политика уже принята
 * @param onAccept Callback при принятии политики
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PrivacyPolicyScreen(
    onBack: () -> Unit,
    useDefaultLabels: Boolean = false,
    isDialog: Boolean = false,
    isAccepted: Boolean = false,
    onAccept: (() -> Unit)? = null
) {
    // Context is needed only to build the StorageManager, which remember keeps for as long as this
    // composable stays in the composition.
    val sizes = rememberAdaptedSizes()
    val context = LocalContext.current
    val storageManager = remember { StorageManager(context) }
    // Scroll state for the read-only view only; PrivacyPolicyContent keeps its own state for the
    // other two modes.
    val scrollState = rememberScrollState()

    // Set to true by the accept callbacks of both interactive modes. The mode choice below reads
    // the stored flag, not this value.
    var policyAccepted by remember { mutableStateOf(false) }
    // Read from storage on every recomposition rather than held in Compose state, so a change made
    // elsewhere shows up on the next recomposition.
    val privacyPolicyAccepted = storageManager.isPrivacyPolicyAccepted()
    val acceptedTime = storageManager.getPrivacyPolicyAcceptedTime()
    // A time of zero or less means no date is stored; the null result hides the date line in the
    // read-only view. A positive epoch-millisecond value is formatted as day.month.year
    // hours:minutes in the device's default locale.
    val acceptedDateStr = if (acceptedTime > 0) {
        SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date(acceptedTime))
    } else null

    // Локализованные строки
    val privacyPolicyTitle = stringResource(R.string.privacy_policy)
    // Every label is resolved here, once per composition of this screen, and passed down as a
    // plain string, so PrivacyPolicyContent needs no access to resources.
    val privacyPolicyAcceptText = stringResource(R.string.privacy_policy_accept)
    val privacyPolicyDeclineText = stringResource(R.string.privacy_policy_decline)
    val backDesc = stringResource(R.string.settings_back)
    val closeDesc = stringResource(R.string.close)
    val privacyPolicyAcceptedText = stringResource(R.string.privacy_policy_accepted)
    val privacyPolicyRequiredText = stringResource(R.string.privacy_policy_required)
    val privacyPolicyAcceptedAtText = stringResource(R.string.privacy_policy_accepted_at)
    val privacyPolicyScrollText = stringResource(R.string.privacy_policy_scroll)
    // Passed as acceptedStr and shown in the "already accepted" badge; it reads the same resource
    // as privacyPolicyAcceptedText.
    val privacyPolicyAcceptedText2 = stringResource(R.string.privacy_policy_accepted)
    val defaultPolicyContent = stringResource(R.string.privacy_policy_content)

    // Текст политики конфиденциальности (локализованный)
    val policyContent = if (useDefaultLabels) {
        stringResource(R.string.privacy_policy_content)
    } else {
        stringResource(R.string.privacy_policy_content)
    }

    // Если политика уже принята и это не диалог,
    // показываем как лёгкий экран просмотра
    if (privacyPolicyAccepted && !isDialog) {
        // Picks the mode in this order: stored acceptance without isDialog gives the read-only
        // view, isDialog gives the dialog whatever the stored flag says, and anything else gives
        // the top-bar screen with Accept and Decline. For example, a stored flag of true with
        // isDialog true still opens the dialog.
        Scaffold(
            topBar = {
                TopAppBar(
                    title = {
                        Text(
                            text = if (useDefaultLabels) "Политика конфиденциальности" else privacyPolicyTitle,
                            color = Color.White,
                            fontSize = sizes.sp(18),
                            fontWeight = FontWeight.Bold
                        )
                    },
                    navigationIcon = {
                        IconButton(onClick = onBack) {
                            // When useDefaultLabels is true, the built-in Russian strings replace
                            // the resource strings throughout this file.
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                                contentDescription = if (useDefaultLabels) "Назад" else backDesc,
                                modifier = Modifier.size(sizes.dp(24)),
                                tint = Color.White
                            )
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = AppColors.surface
                    )
                )
            }
        ) { paddingValues ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(AppColors.background)
                    .padding(paddingValues)
                    .padding(sizes.dp(16))
            ) {
                // Статус принятия
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(sizes.dp(12)),
                    colors = CardDefaults.cardColors(
                        containerColor = AppColors.success.copy(alpha = 0.15f)
                    )
                ) {
                    // Status row of the read-only view: a success icon, then a column with the
                    // accepted title and, when a time is stored, the date.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(sizes.dp(16)),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(sizes.dp(12))
                    ) {
                        Icon(
                            imageVector = Icons.Default.CheckCircle,
                            contentDescription = null,
                            modifier = Modifier.size(sizes.dp(32)),
                            tint = AppColors.success
                        )
                        Column {
                            Text(
                                text = if (useDefaultLabels) "Политика принята" else privacyPolicyAcceptedText,
                                color = AppColors.success,
                                fontSize = sizes.sp(16),
                                fontWeight = FontWeight.Bold
                            )
                            // The date line is added only when a positive stored time was
                            // formatted above.
                            acceptedDateStr?.let { dateStr ->
                                Text(
                                    text = if (useDefaultLabels) "Принята: $dateStr" else privacyPolicyAcceptedAtText.format(dateStr),
                                    color = AppColors.onSurfaceVariant,
                                    fontSize = sizes.sp(12)
                                )
                            }
                        }
                    }
                }

                // Fixed gaps between the status card, the text card and the button; the text
                // card's weight takes whatever height is left.
                Spacer(modifier = Modifier.height(sizes.dp(16)))

                // Текст политики
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .verticalScroll(scrollState),
                    shape = RoundedCornerShape(sizes.dp(12)),
                    colors = CardDefaults.cardColors(
                        containerColor = AppColors.surface
                    )
                ) {
                    // The text card is weighted and scrollable, so long policy text scrolls inside
                    // it while the Close button stays visible below.
                    HtmlText(
                        html = policyContent,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(sizes.dp(16)),
                        color = Color(0xFFE0E0E0)
                    )
                }

                // Separates the text card from the Close button.
                Spacer(modifier = Modifier.height(sizes.dp(16)))

                // Кнопка закрытия
                Button(
                    onClick = onBack,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(sizes.dp(48)),
                    shape = RoundedCornerShape(sizes.dp(8)),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = AppColors.primary
                    )
                ) {
                    // In read-only mode the only action is to go back; there is no accept or
                    // decline here.
                    Text(
                        text = if (useDefaultLabels) "Закрыть" else closeDesc,
                        color = Color.White,
                        fontSize = sizes.sp(14),
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    } else if (isDialog) {
        // Режим диалога
        Dialog(
            onDismissRequest = { },
            properties = DialogProperties(
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false
            )
        ) {
            // In dialog mode the text must be scrolled to the end before Accept is enabled, and
            // Decline is not shown, so the empty onDecline is never reached. Accept records local
            // acceptance and calls onAccept but does not call onBack, so the caller decides when
            // the dialog goes away. The empty onDismissRequest ignores back presses and outside
            // taps. The top-bar mode instead passes requiresScroll false, so Accept works at once,
            // and both of its buttons also call onBack.
            PrivacyPolicyContent(
                onAccept = {
                    policyAccepted = true
                    onAccept?.invoke()
                },
                onDecline = { },
                useDefaultLabels = useDefaultLabels,
                requiresScroll = true,
                contentHtml = policyContent,
                acceptStr = privacyPolicyAcceptText,
                declineStr = privacyPolicyDeclineText,
                requiredMsgStr = privacyPolicyRequiredText,
                closeStr = closeDesc,
                isAccepted = isAccepted,
                privacyPolicyAcceptedStr = privacyPolicyAcceptedText,
                scrollHintStr = privacyPolicyScrollText,
                acceptedStr = privacyPolicyAcceptedText2,
                sizes = sizes
            )
        }
    } else {
        // Режим Scaffold с кнопками принятия и отклонения
        Scaffold(
            topBar = {
                TopAppBar(
                    title = {
                        Text(
                            text = if (useDefaultLabels) "Политика конфиденциальности" else privacyPolicyTitle,
                            color = Color.White,
                            fontSize = sizes.sp(18),
                            fontWeight = FontWeight.Bold
                        )
                    },
                    navigationIcon = {
                        IconButton(onClick = onBack) {
                            // Back in the top-bar mode leaves the screen without calling onAccept.
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                                contentDescription = if (useDefaultLabels) "Назад" else backDesc,
                                modifier = Modifier.size(sizes.dp(24)),
                                tint = Color.White
                            )
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = AppColors.surface
                    )
                )
            }
        ) { paddingValues ->
            PrivacyPolicyContent(
                onAccept = {
                    policyAccepted = true
                    onAccept?.invoke()
                    onBack()
                },
                onDecline = onBack,
                useDefaultLabels = useDefaultLabels,
                requiresScroll = false,
                modifier = Modifier.padding(paddingValues),
                contentHtml = policyContent,
                acceptStr = privacyPolicyAcceptText,
                declineStr = privacyPolicyDeclineText,
                requiredMsgStr = privacyPolicyRequiredText,
                closeStr = closeDesc,
                isAccepted = isAccepted,
                privacyPolicyAcceptedStr = privacyPolicyAcceptedText,
                scrollHintStr = privacyPolicyScrollText,
                acceptedStr = privacyPolicyAcceptedText2,
                sizes = sizes
            )
        }
    }
}

/**
 * Shared body for the dialog and top-bar modes: a weighted, scrollable text card with a
 * fixed-height button area below. requiresScroll decides whether Accept waits for the end of the
 * text, whether the warning and scroll hint appear, and whether Decline is shown. isAccepted only
 * adds a badge and does not enable or disable anything. onAccept and onDecline are called directly
 * from the buttons; any state change or navigation is up to the caller.
 */
@Composable
fun PrivacyPolicyContent(
    onAccept: () -> Unit,
    onDecline: () -> Unit,
    useDefaultLabels: Boolean = false,
    requiresScroll: Boolean = false,
    modifier: Modifier = Modifier,
    contentHtml: String,
    acceptStr: String,
    declineStr: String,
    requiredMsgStr: String,
    closeStr: String,
    isAccepted: Boolean = false,
    privacyPolicyAcceptedStr: String,
    scrollHintStr: String,
    acceptedStr: String,
    sizes: AdaptedSizes
) {
    // This scroll state belongs to the text card below, and the bottom check in the effect reads
    // it.
    val scrollState = rememberScrollState()
    // Starts false, so in requiresScroll mode Accept begins disabled until the effect has measured
    // the scroll position.
    var isScrolledToBottom by remember { mutableStateOf(false) }

    // Проверяем scroll position
    LaunchedEffect(scrollState.value, scrollState.maxValue) {
        // Re-evaluated when the scroll offset or the scroll range changes, so text that fits
        // without scrolling enables Accept too. Anything within 10 px of the end counts as the bottom. For example,
        // with maxValue 1200, offsets from 1190 upward enable Accept.
        isScrolledToBottom = scrollState.value >= scrollState.maxValue - 10
    }

    // The outer modifier goes first, so the caller's padding (the Scaffold insets in the top-bar
    // mode) is applied before this column's own background and padding.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(AppColors.background)
            .padding(sizes.dp(16))
    ) {
        // Scrollable content
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(scrollState),
            shape = RoundedCornerShape(sizes.dp(12)),
            colors = CardDefaults.cardColors(
                containerColor = AppColors.surface
            )
        ) {
            // Same rendering and color as the read-only view, so the policy text looks the same in
            // all three modes.
            HtmlText(
                html = contentHtml,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(sizes.dp(16)),
                color = Color(0xFFE0E0E0)
            )
        }

        // The button area below sits outside the scroll container, so it stays in place however
        // long the text is.
        Spacer(modifier = Modifier.height(sizes.dp(16)))

        // Кнопки с fixed height
        Column(
            verticalArrangement = Arrangement.spacedBy(sizes.dp(8))
        ) {
            // Индикатор необходимости прокрутки
            if (requiresScroll) {
                // Warning card shown only when acceptance is required, above the buttons.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(sizes.dp(8)),
                    colors = CardDefaults.cardColors(
                        containerColor = AppColors.warning.copy(alpha = 0.15f)
                    )
                ) {
                    // Icon on the left with the message beside it.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(sizes.dp(12)),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(sizes.dp(8))
                    ) {
                        // A decorative icon with no content description; the text next to it
                        // carries the meaning.
                        Icon(
                            imageVector = Icons.Default.Info,
                            contentDescription = null,
                            modifier = Modifier.size(sizes.dp(20)),
                            tint = AppColors.warning
                        )
                        // weight(1f) gives the message the rest of the row, so long text wraps
                        // instead of pushing the icon out.
                        Text(
                            text = if (useDefaultLabels) "Для использования приложения необходимо принять условия" else requiredMsgStr,
                            modifier = Modifier.weight(1f),
                            color = AppColors.warning,
                            fontSize = sizes.sp(12)
                        )
                    }
                }
            }

            // Кнопки Принять и Отклонить (Отклонить — только если прокрутка не требуется)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(sizes.dp(8)),
                verticalAlignment = Alignment.Top
            ) {
                // Кнопка принять - активна только после прокрутки (если requiresScroll)
                Button(
                    onClick = onAccept,
                    modifier = Modifier
                        .weight(1f)
                        .height(sizes.dp(48)),
                    enabled = !requiresScroll || isScrolledToBottom,
                    shape = RoundedCornerShape(sizes.dp(8)),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (requiresScroll && !isScrolledToBottom)
                            AppColors.surfaceVariant else AppColors.primary
                    )
                ) {
                    // The label color follows the same condition as the button color and the
                    // enabled flag, so a disabled Accept looks muted.
                    Text(
                        text = if (useDefaultLabels) "Принять" else acceptStr,
                        color = if (requiresScroll && !isScrolledToBottom) AppColors.onSurfaceVariant else Color.White,
                        fontSize = sizes.sp(14),
                        fontWeight = FontWeight.Bold
                    )
                }

                // Кнопка отклонить - всегда активна (только если прокрутка не требуется)
                if (!requiresScroll) {
                    // Shown only when acceptance is optional; with requiresScroll, Accept stands
                    // alone in the row and fills it because of its weight.
                    Button(
                        onClick = onDecline,
                        modifier = Modifier
                            .weight(1f)
                            .height(sizes.dp(48)),
                        shape = RoundedCornerShape(sizes.dp(8)),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = AppColors.surfaceVariant
                        )
                    ) {
                        // Decline always uses the muted style, whatever the scroll position.
                        Text(
                            text = if (useDefaultLabels) "Отклонить" else declineStr,
                            color = AppColors.onSurfaceVariant,
                            fontSize = sizes.sp(14)
                        )
                    }
                }
            }

            // Подсказка о прокрутке (показываем только если нужно прокрутить вниз)
            if (requiresScroll && !isScrolledToBottom) {
                // Disappears once the bottom is reached, which is when Accept becomes enabled.
                Text(
                    text = if (useDefaultLabels) "Прокрутите до конца для принятия" else scrollHintStr,
                    modifier = Modifier.fillMaxWidth(),
                    color = AppColors.primary,
                    fontSize = sizes.sp(11),
                    textAlign = TextAlign.Center
                )
            }

            // Отметка о том, что политика уже принята
            if (isAccepted) {
                // Driven only by the caller's isAccepted argument, not by StorageManager, so this
                // badge and the stored flag can differ.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(sizes.dp(8)),
                    colors = CardDefaults.cardColors(
                        containerColor = AppColors.success.copy(alpha = 0.15f)
                    )
                ) {
                    // Badge layout: icon on the left and a weighted label, the same as the warning
                    // card.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(sizes.dp(12)),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(sizes.dp(8))
                    ) {
                        // A decorative icon with no content description; the label next to it
                        // carries the meaning.
                        Icon(
                            imageVector = Icons.Default.CheckCircle,
                            contentDescription = null,
                            modifier = Modifier.size(sizes.dp(20)),
                            tint = AppColors.success
                        )
                        // acceptedStr fills this badge; the privacyPolicyAcceptedStr parameter is
                        // not read in this function.
                        Text(
                            text = if (useDefaultLabels) "✅ Политика уже принята" else acceptedStr,
                            modifier = Modifier.weight(1f),
                            color = AppColors.success,
                            fontSize = sizes.sp(12)
                        )
                    }
                }
            }
        }
    }
}
