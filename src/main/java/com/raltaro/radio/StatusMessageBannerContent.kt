/*
 * Lays out a one-row warning banner: a warning icon, the message text stretched across the
 * remaining width, and a close button that passes taps to the caller's onClose callback. All
 * dimensions and font sizes go through AdaptedSizes, so the row scales with it. Each of the
 * private functions below either returns or replaces the value of a single Compose State. Because
 * they touch value, a read made during composition subscribes the caller to later changes, and a
 * write invalidates the scopes that read that state.
 */
package com.raltaro.radio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.raltaro.radio.data.RadioStation

// Card content of the status banner and small helpers that read and write Compose state
// for the main screen.

@Composable
internal fun StatusMessageBannerContent(
    sizes: AdaptedSizes,
    message: String,
    onClose: () -> Unit,
    useCloseLabel: Boolean,
    description: String,
    cardScope: ColumnScope,
) {
    // Centering vertically keeps the 24-unit icon and the 28-unit button level with message text
    // that may wrap onto several lines.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(sizes.dp(12)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(sizes.dp(8))
    ) {
        // The content description is null because this icon only decorates the message, and
        // accessibility services read the text itself.
        Icon(
            Icons.Default.Warning,
            contentDescription = null,
            modifier = Modifier.size(sizes.dp(24)),
            tint = AppColors.warning
        )
        // weight(1f) gives the text all the width left after the two fixed-size icons, which keeps
        // the close button at the end of the row however long the message is.
        Text(
            text = message,
            modifier = Modifier.weight(1f),
            color = Color.White,
            fontSize = sizes.sp(13)
        )
        // The button is 28 units across while its glyph is 16, so the tap area is larger than the
        // visible icon.
        IconButton(onClick = onClose, modifier = Modifier.size(sizes.dp(28))) {
            // When useCloseLabel is true the fixed label is announced and description is ignored;
            // otherwise the caller's description becomes the button's accessibility text.
            val label = if (useCloseLabel) "Закрыть" else description
            Icon(
                Icons.Default.Close,
                contentDescription = label,
                modifier = Modifier.size(sizes.dp(16)),
                tint = AppColors.onSurfaceVariant
            )
        }
    }
}

/**
 * Each reader returns state.value unchanged; called during composition, it records a dependency so
 * the caller recomposes when this state is replaced.
 */
private fun readAllGenres(state: State<List<GenreStations>>): List<GenreStations> = state.value

private fun readPlayerState(state: State<RadioPlayerState>): RadioPlayerState = state.value

private fun readText(state: State<String>): String = state.value

private fun readLongValue(state: State<Long?>): Long? = state.value

private fun readHttpsState(state: State<HttpsManager.HttpsCheckState>): HttpsManager.HttpsCheckState = state.value

private fun readFlag(state: State<Boolean>): Boolean = state.value

/**
 * Assigning value notifies readers only when the new value differs from the current one under the
 * state's equality policy.
 */
private fun writeText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readStations(state: State<List<RadioStation>>): List<RadioStation> = state.value

private fun readGenreFilter(state: State<List<GenreStations>>): List<GenreStations> = state.value

private fun readEnabled(state: State<Boolean>): Boolean = state.value

private fun readStringList(state: State<List<String>>): List<String> = state.value

private fun readName(state: State<String>): String = state.value

private fun readLabel(state: State<String>): String = state.value

private fun readFavoriteStations(state: State<List<RadioStation>>): List<RadioStation> = state.value

private fun writeLabel(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeSubtitle(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * The whole set is replaced rather than edited in place, so the state sees a new value and
 * notifies its readers.
 */
private fun writeSelection(state: MutableState<Set<String>>, value: Set<String>) {
    state.value = value
}

private fun readViewMode(state: State<MainViewModel.SubGenreViewMode>): MainViewModel.SubGenreViewMode = state.value

private fun readGenreNames(state: State<List<String>>): List<String> = state.value

private fun readLanguageNames(state: State<List<String>>): List<String> = state.value

private fun readFloat(state: State<Float>): Float = state.value

private fun readGenreMap(state: State<Map<String, List<String>>>): Map<String, List<String>> = state.value

private fun readSortKeys(state: State<List<String>>): List<String> = state.value

private fun readSearchQuery(state: State<String>): String = state.value

private fun readSearchHint(state: State<String>): String = state.value
