/*
 * Entry composable that forwards its inputs to MainScreenContent, adding remembered device info
 * and a fixed true flag.
 */
package com.raltaro.radio

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel

@Composable
fun MainScreen(
    radioPlayerManager: RadioPlayerManager,
    onOpenSettings: () -> Unit,
    viewModel: MainViewModel = viewModel(),
    hasVersionBanner: Boolean = false,
    onShowVersionBanner: (() -> Unit)? = null,
    onCheckForBannerUpdate: ((String, Int) -> Unit)? = null,
    bannerUpdateInProgress: Boolean = false,
    httpsManager: HttpsManager
) {
    // Arguments before the named ones are positional, so their order must match
    // MainScreenContent's parameters; the eighth is always passed as true.
    MainScreenContent(
        radioPlayerManager,
        onOpenSettings,
        viewModel,
        hasVersionBanner,
        onShowVersionBanner,
        onCheckForBannerUpdate,
        bannerUpdateInProgress,
        true,
        deviceInfo = rememberDeviceInfo(),
        httpsManager = httpsManager
    )
}
