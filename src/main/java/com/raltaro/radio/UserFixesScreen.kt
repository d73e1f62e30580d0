/*
 * Shows a screen on which a device that passes StationNameFixer.isAdminDevice lists pending
 * station-name suggestions and approves or rejects each one. UserFixesScreen keeps three pieces of
 * remembered state: the review list, a loading flag and an admin flag. A one-time LaunchedEffect
 * fills them, and it fetches the list from StationNameAdmin only when the admin check is true. The
 * body then shows one of four views: a spinner, an access-denied message, an empty notice or a
 * LazyColumn of ReviewItem cards. A card's buttons call back into the screen, which forwards the
 * decision to StationNameFixer in a coroutine and then removes that item from local state instead
 * of reloading the list.
 */
package com.raltaro.radio

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The opt-in is needed because Material3 marks TopAppBar and TopAppBarDefaults as experimental.
 * The function owns all of the screen's state, and ReviewItem only reports button presses back
 * through its two lambdas.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UserFixesScreen(onBack: () -> Unit) {
    val sizes = rememberAdaptedSizes()
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // This helper is built again on every recomposition. The LaunchedEffect below uses the
    // instance captured in the first composition.
    val admin = StationNameAdmin(context)
    
    // The list is replaced rather than edited in place, both after loading and after each
    // decision, so every change gives Compose a new list to draw.
    var pendingReviews by remember { mutableStateOf<List<PendingReview>>(emptyList()) }
    // The flag starts as true so that the very first frame shows the spinner before the effect has
    // run.
    var isLoading by remember { mutableStateOf(true) }
    // The flag starts as false and only becomes true once the admin check succeeds.
    var isAdmin by remember { mutableStateOf(false) }
    
    // Because the key is Unit, this runs once each time the screen enters composition and is not
    // re-run on recomposition.
    LaunchedEffect(Unit) {
        isLoading = true
        try {
            // If this check throws, isAdmin stays false, so the user sees the toast and then the
            // access-denied view. If it passes but getPendingReviews throws, the list stays empty
            // and the screen falls through to the "no pending" view.
            isAdmin = StationNameFixer.isAdminDevice()
            if (isAdmin) {
                pendingReviews = admin.getPendingReviews()
            }
        } catch (e: Exception) {
            // The message text comes from the caught exception, so it shows as "null" when the
            // exception has no message.
            Toast.makeText(context, "❌ Ошибка загрузки: ${e.message}", Toast.LENGTH_SHORT).show()
        }
        // This is reset after the try/catch, so the spinner clears whether or not loading
        // succeeded.
        isLoading = false
    }
    
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = "📝 Исправления пользователей",
                        color = Color.White,
                        fontSize = sizes.sp(18),
                        fontWeight = FontWeight.Bold
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Назад",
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
    ) { padding ->
        when {
            // The branches are checked in order. Loading comes first so the default isAdmin of
            // false cannot flash the denied view during the fetch. The admin check comes before
            // the empty check, so a non-admin never sees the empty notice.
            isLoading -> {
                // Загрузка
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(sizes.dp(16))
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(sizes.dp(48)),
                            color = AppColors.primary,
                            strokeWidth = sizes.dp(3)
                        )
                        Text(
                            text = "Загрузка...",
                            color = AppColors.onSurfaceVariant,
                            fontSize = sizes.sp(14)
                        )
                    }
                }
            }
            // This view offers only a way back. Nothing on it retries the admin check.
            !isAdmin -> {
                // Не админ
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(sizes.dp(16))
                    ) {
                        Icon(
                            imageVector = Icons.Filled.Lock,
                            contentDescription = null,
                            modifier = Modifier.size(sizes.dp(64)),
                            tint = AppColors.error
                        )
                        Text(
                            text = "Доступ запрещён",
                            color = AppColors.error,
                            fontSize = sizes.sp(18),
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            text = "Только администраторы могут просматривать исправления",
                            color = AppColors.onSurfaceVariant,
                            fontSize = sizes.sp(14)
                        )
                        // This reuses onBack, so it does the same thing as the arrow in the top
                        // bar.
                        Button(
                            onClick = onBack,
                            shape = RoundedCornerShape(sizes.dp(8)),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = AppColors.primary
                            )
                        ) {
                            Text("Назад", fontSize = sizes.sp(14))
                        }
                    }
                }
            }
            // This view is reached both when the server had nothing pending and when the last item
            // was approved or rejected in this session.
            pendingReviews.isEmpty() -> {
                // Нет ожидающих проверки
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(sizes.dp(16))
                    ) {
                        Icon(
                            imageVector = Icons.Filled.CheckCircle,
                            contentDescription = null,
                            modifier = Modifier.size(sizes.dp(64)),
                            tint = AppColors.success
                        )
                        Text(
                            text = "Нет ожидающих проверок",
                            color = AppColors.onSurfaceVariant,
                            fontSize = sizes.sp(18),
                            fontWeight = FontWeight.Medium
                        )
                        Text(
                            text = "Все пользовательские исправления обработаны",
                            color = AppColors.onSurfaceVariant.copy(alpha = 0.7f),
                            fontSize = sizes.sp(14)
                        )
                    }
                }
            }
            else -> {
                // Список исправлений
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding)
                        .padding(horizontal = sizes.dp(16)),
                    contentPadding = PaddingValues(vertical = sizes.dp(16)),
                    verticalArrangement = Arrangement.spacedBy(sizes.dp(12))
                ) {
                    // Keying by uuid keeps each card's remembered state, such as its formatted
                    // time, with the right review when items are removed. Uuids must therefore be
                    // unique within the list, or LazyColumn throws.
                    items(
                        pendingReviews,
                        key = { it.uuid }
                    ) { review ->
                        ReviewItem(
                            review = review,
                            onApprove = {
                                coroutineScope.launch {
                                    // originalName is built from the first 8 characters of the
                                    // uuid, so a uuid starting "a1b2c3d4" becomes "Станция
                                    // a1b2c3d4...". approvedBy is the fixed literal "admin".
                                    StationNameFixer.approveStationName(
                                        context = context,
                                        uuid = review.uuid,
                                        originalName = "Станция ${review.uuid.take(8)}...",
                                        approvedName = review.suggestedName,
                                        approvedBy = "admin"
                                    )
                                    // This runs only after the call returns, so the item stays
                                    // listed if the call throws. Filtering by uuid removes every
                                    // entry with that uuid from the current list.
                                    pendingReviews = pendingReviews.filter { it.uuid != review.uuid }
                                    // The toast shows the same 8-character uuid prefix that
                                    // appears in originalName.
                                    Toast.makeText(context, "✅ Одобрено: ${review.uuid.take(8)}", Toast.LENGTH_SHORT).show()
                                }
                            },
                            onReject = {
                                coroutineScope.launch {
                                    // Unlike approval, this call sends no name, only the uuid and
                                    // the fixed literal "admin".
                                    StationNameFixer.rejectStationName(
                                        context = context,
                                        uuid = review.uuid,
                                        rejectedBy = "admin"
                                    )
                                    // As with approval, the card disappears only after the reject
                                    // call has finished, not when the button is pressed.
                                    pendingReviews = pendingReviews.filter { it.uuid != review.uuid }
                                    Toast.makeText(context, "❌ Отклонено: ${review.uuid.take(8)}", Toast.LENGTH_SHORT).show()
                                }
                            },
                            sizes = sizes
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one review as a card: a shortened uuid, the suggested name, the submitter and the time,
 * plus two equal-width buttons. It holds no state of its own beyond the remembered formatter and
 * the formatted time. The decision itself is left to the caller's lambdas.
 */
@Composable
fun ReviewItem(
    review: PendingReview,
    onApprove: () -> Unit,
    onReject: () -> Unit,
    sizes: AdaptedSizes
) {
    // The formatter is remembered once per card. It uses the device's default locale and time
    // zone, with a 24-hour day.month.year hours:minutes pattern.
    val dateFormat = remember { SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()) }
    // The time is recomputed only when the timestamp changes. Date(Long) reads the value as epoch
    // milliseconds, so a timestamp stored in seconds would show a date near 1970.
    val formattedTime = remember(review.timestamp) {
        try {
            // If formatting throws, the card shows a fixed "unknown date" text instead of failing
            // the whole list.
            dateFormat.format(Date(review.timestamp))
        } catch (e: Exception) {
            "Неизвестная дата"
        }
    }
    
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(sizes.dp(12)),
        colors = CardDefaults.cardColors(containerColor = AppColors.surfaceVariant)
    ) {
        // In the first Text, take(12) returns the whole uuid when it is shorter than 12
        // characters, yet "..." is appended in every case.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(sizes.dp(16)),
            verticalArrangement = Arrangement.spacedBy(sizes.dp(8)),
            horizontalAlignment = Alignment.Start
        ) {
            // UUID
            Text(
                text = "UUID: ${review.uuid.take(12)}...",
                color = AppColors.onSurfaceVariant,
                fontSize = sizes.sp(10),
                fontFamily = FontFamily.Monospace
            )
            
            // Предлагаемое название
            Text(
                text = "📝 ${review.suggestedName}",
                color = Color.White,
                fontSize = sizes.sp(16),
                fontWeight = FontWeight.Bold
            )
            
            // Информация
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(sizes.dp(16)),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The submitter and time groups sit side by side with a bullet between them.
                // Neither group has a weight, so a long date can push the row past the card's
                // width.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(sizes.dp(4)),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        Icons.Filled.Person,
                        contentDescription = null,
                        modifier = Modifier.size(sizes.dp(14)),
                        tint = AppColors.primary
                    )
                    // submittedBy is cut to 12 characters and kept to a single line, so long
                    // identifiers end abruptly rather than wrapping.
                    Text(
                        text = review.submittedBy.take(12),
                        color = AppColors.onSurfaceVariant.copy(alpha = 0.7f),
                        fontSize = sizes.sp(11),
                        maxLines = 1
                    )
                }
                // The separator uses the same dimmed color and size as the texts on either side of
                // it.
                Text("•", color = AppColors.onSurfaceVariant.copy(alpha = 0.7f), fontSize = sizes.sp(11))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(sizes.dp(4)),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        Icons.Filled.AccessTime,
                        contentDescription = null,
                        modifier = Modifier.size(sizes.dp(14)),
                        tint = AppColors.primary
                    )
                    Text(
                        text = formattedTime,
                        color = AppColors.onSurfaceVariant.copy(alpha = 0.7f),
                        fontSize = sizes.sp(11),
                        maxLines = 1
                    )
                }
            }
            
            // Кнопки действий
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(sizes.dp(8)),
                verticalAlignment = Alignment.Top
            ) {
                // Both buttons use weight(1f), so they split the row equally after the 8-unit gap
                // between them.
                Button(
                    onClick = onApprove,
                    modifier = Modifier
                        .weight(1f)
                        .height(sizes.dp(40)),
                    shape = RoundedCornerShape(sizes.dp(8)),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = AppColors.success,
                        contentColor = Color.White
                    )
                ) {
                    // The icon, spacer and label sit in the button's content row, which centres
                    // them together.
                    Icon(Icons.Filled.Check, contentDescription = null, modifier = Modifier.size(sizes.dp(18)))
                    Spacer(modifier = Modifier.width(sizes.dp(4)))
                    Text("Одобрить", fontSize = sizes.sp(13))
                }
                // This button mirrors the approve button in size and shape and differs only in
                // color, icon, label and callback.
                Button(
                    onClick = onReject,
                    modifier = Modifier
                        .weight(1f)
                        .height(sizes.dp(40)),
                    shape = RoundedCornerShape(sizes.dp(8)),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = AppColors.error,
                        contentColor = Color.White
                    )
                ) {
                    // The close icon here matches the check icon on the approve button, at the
                    // same 18-unit size.
                    Icon(Icons.Filled.Close, contentDescription = null, modifier = Modifier.size(sizes.dp(18)))
                    Spacer(modifier = Modifier.width(sizes.dp(4)))
                    Text("Отклонить", fontSize = sizes.sp(13))
                }
            }
        }
    }
}
