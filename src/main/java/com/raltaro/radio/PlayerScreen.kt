/*
 * Picks the player layout from the current screen orientation. Landscape renders
 * PlayerScreenLandscape and every other orientation renders PlayerScreenContent, with both getting
 * the same managers, callbacks and view model.
 */
package com.raltaro.radio

import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.lifecycle.viewmodel.compose.viewModel

@Composable
fun PlayerScreen(
    radioPlayerManager: RadioPlayerManager,
    onOpenSettings: () -> Unit,
    model: MainViewModel = viewModel(),
    blacklistManager: BlacklistManager? = null,
    onDismiss: (() -> Unit)? = null,
    expanded: Boolean = false,
    httpsManager: HttpsManager,
    )
  {
    val configuration = LocalConfiguration.current
    // The device info is only used by the landscape branch.
    val deviceInfo = rememberDeviceInfo()

    if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        PlayerScreenLandscape(
            radioPlayerManager = radioPlayerManager,
            onOpenSettings = onOpenSettings,
            model = model,
            blacklistManager = blacklistManager,
            onDismiss = onDismiss,
            isPreview = expanded,
            info = deviceInfo,
            httpsManager = httpsManager,
        )
    } else {
        // The expanded flag becomes isWide here but isPreview in landscape. The two unnamed false
        // arguments fill, by position, the parameters that follow isWide.
        PlayerScreenContent(
            radioPlayerManager = radioPlayerManager,
            onOpenSettings = onOpenSettings,
            model = model,
            blacklistManager = blacklistManager,
            onDismiss = onDismiss,
            isWide = expanded,
            false,
            false,
            httpsManager = httpsManager,
        )
    }
}
