/*
 * Lists stored station-name fixes, each a uuid mapped to a corrected name, with a refresh action.
 * FixedStationsScreen reads the fixes from StationNameAdmin into state. It shows an empty message
 * when there are none; otherwise it renders each map entry through FixedItemContent, keyed by its
 * uuid. The refresh button launches refreshFixedStations in the screen's coroutine scope and hands
 * it both the loading flag and the list state. FixedStationItem draws one entry as a card with a
 * delete button.
 */
package com.raltaro.radio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Список исправленных названий станций (stationuuid → название), с обновлением.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FixedStationsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Created once while the screen stays composed, so the first load and every refresh go through
    // the same StationNameAdmin.
    val admin = remember { StationNameAdmin(context) }
    val isLoading = remember { mutableStateOf(false) }
    // loadStationFixes runs only on first composition. After that, the list shown changes only
    // when this state is written, and refreshFixedStations is the only code here that is handed
    // it.
    val fixedStations = remember { mutableStateOf(admin.loadStationFixes()) }

    // The refresh button is disabled while isLoading is true, so a second refresh cannot be
    // launched from it until the flag clears.
    Scaffold(
        topBar = {
            TopAppBar(
                title = FixedStationsScreenSingletons.fixedStationsTitle,
                navigationIcon = { IconButton(onClick = onBack, content = FixedStationsScreenSingletons.backIcon) },
                actions = {
                    IconButton(
                        onClick = { scope.launch { refreshFixedStations(admin, context, isLoading, fixedStations) } },
                        enabled = !isLoading.value,
                        content = FixedStationsScreenSingletons.refreshIcon
                    )
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = AppColors.surface)
            )
        }
    ) { padding ->
        val items = fixedStations.value.entries.toList()
        // The entries are copied into a list on each recomposition. An empty map shows the message
        // and a back button instead of the list.
        if (items.isEmpty()) {
            Column(
                modifier = Modifier.fillMaxSize().padding(padding),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically)
            ) {
                Text("Исправленных станций нет", color = AppColors.onSurfaceVariant, fontSize = 16.sp)
                Button(onClick = onBack, content = FixedStationsScreenSingletons.backText)
            }
        } else {
            val itemContent = FixedItemContent(items, context)
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Keys are the map's own keys, which a map keeps unique, so the list never gets
                // duplicate item keys. The content type comes from FixedItemContentType over the
                // same snapshot.
                items(items.size, { items[it].key }, FixedItemContentType(FixedItemNoKey, items)) { index ->
                    itemContent(this, index)
                }
            }
        }
    }
}

/**
 * Одна запись: исправленное название, uuid станции и кнопка удаления.
 */
@Composable
fun FixedStationItem(key: String, value: String, onDelete: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = AppColors.surfaceVariant)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text column the width left over after the delete button, so
            // long names wrap instead of pushing the button off the card.
            Column(modifier = Modifier.weight(1f)) {
                Text(value, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text("UUID: $key", color = AppColors.onSurfaceVariant, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
            }
            // onDelete goes straight to the button; the item keeps no state of its own.
            Button(
                onClick = onDelete,
                colors = ButtonDefaults.buttonColors(containerColor = AppColors.error),
                content = FixedStationsScreenSingletons.deleteButtonContent
            )
        }
    }
}
