/*
 * Renders one blacklist row in a lazy list. It looks up the track name by index and passes
 * BlacklistItem a remove callback. That callback launches a coroutine that removes the track from
 * the blacklist, then shows removedTrackText formatted with the name as a short toast.
 */
package com.raltaro.radio

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class BlacklistItemContent(
    private val items: List<String>,
    private val coroutineScope: CoroutineScope,
    private val blacklistManager: BlacklistManager,
    private val context: Context,
    private val removedTrackText: String,
    private val useRussianStrings: Boolean,
    private val sizes: AdaptedSizes
) {
    @Composable
    operator fun invoke(scope: LazyItemScope,index: Int)  {
        val track = items[index]
        // Remembered with these keys, so recomposition reuses the same lambda until the track or
        // one of its collaborators changes.
        val onRemoveClick = remember<() -> Unit>(track, coroutineScope, blacklistManager, context, removedTrackText) {
            {
                coroutineScope.launch {
                    blacklistManager.removeFromBlacklist(track)
                    Toast.makeText(
                        context,
                        removedTrackText.format(track),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
        BlacklistItem(track, onRemoveClick, useRussianStrings,sizes)
    }
}
