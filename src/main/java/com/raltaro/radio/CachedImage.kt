/*
 * Draws a remote image through Coil inside a centered box, with a progress spinner while it loads
 * and an optional white text label when loading fails or is skipped. Both composables build one
 * remembered ImageRequest per URL and size, using the URL as both the disk and memory cache key,
 * and hand it to AsyncImage. AsyncImage's loading, success and error callbacks drive two state
 * flags, isLoading and showDefaultText, which decide whether the spinner and the label are drawn
 * over the image. While MemoryMonitor reports critical memory, no image request is issued and the
 * label is shown instead.
 */
package com.raltaro.radio

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext

import coil.compose.AsyncImage
import coil.compose.AsyncImagePainter
import coil.request.ImageRequest
import coil.size.Size

/**
 * A null or blank url leaves just an empty box: the spinner is gated on a non-blank url and the
 * label on callbacks that never fire.
 */
@Composable
fun CachedImage(
    url: String?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
    defaultText: String? = null,
    showLoading: Boolean = true,
    requestSize: Int = 200,
    requestHeight: Int = 200
){
    val sizes = rememberAdaptedSizes()
    val context = LocalContext.current
    // Collected as Compose state so a change in memory pressure recomposes this and flips
    // shouldShowImage.
    val memoryState = MemoryMonitor.memoryState.collectAsState()

    // Rebuilt only when the url or requested size changes; with the defaults the image is decoded
    // at 200 by 200 pixels. Because the url alone is the memory cache key, the same url requested
    // at different sizes maps to the same memory-cache entry.
    val imageRequest = remember(url, requestSize, requestHeight) {
        if (url.isNullOrBlank()) null else ImageRequest.Builder(context)
            .data(url)
            .diskCacheKey(url)
            .memoryCacheKey(url)
            .crossfade(true)
            .size(Size(requestSize, requestHeight))
            .fallback(R.drawable.ic_launcher)
            .error(R.drawable.ic_launcher)
            .build()
    }

    // Critical memory suppresses the image even for a valid url.
    val shouldShowImage = !memoryState.value.isCritical && !url.isNullOrBlank()

    // Starts true so the spinner shows on the first frame, before Coil reports any state.
    var isLoading by remember { mutableStateOf(true) }
    var showDefaultText by remember { mutableStateOf(false) }
    var loadStarted by remember { mutableStateOf(false) }
    var loadSucceeded by remember { mutableStateOf(false) }
    var loadFailed by remember { mutableStateOf(false) }

    // Keyed on url so a new url gets fresh lambdas; each callback only writes the two flags read
    // below.
    val onLoading = remember(url) { { _: AsyncImagePainter.State.Loading ->
        isLoading = true
        showDefaultText = false
    } }
    val onSuccess = remember(url) { { _: AsyncImagePainter.State.Success ->
        isLoading = false
        showDefaultText = false
    } }
    // The error() drawable stays in place and the label is raised over it.
    val onError = remember(url) { { _: AsyncImagePainter.State.Error ->
        isLoading = false
        showDefaultText = true
    } }

    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        if (shouldShowImage && imageRequest != null) {
            AsyncImage(
                model = imageRequest,
                contentDescription = contentDescription,
                modifier = Modifier.fillMaxSize(),
                onLoading = onLoading,
                onSuccess = onSuccess,
                onError = onError,
                contentScale = contentScale
            )
        } else {
            // Image skipped (e.g. memory is critical): show the fallback text instead
            if (!url.isNullOrBlank()) {
                // Clearing isLoading here hides the spinner, which would otherwise stay up because
                // no Coil callback runs when the image is skipped.
                showDefaultText = true
                isLoading = false
            }
        }

        // showLoading lets callers turn the spinner off entirely.
        if (isLoading && !url.isNullOrBlank() && showLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(sizes.dp(24)),
                color = AppColors.primary,
                strokeWidth = sizes.dp(2)
            )
        }

        // Drawn last so it sits above the image and spinner; a null defaultText shows nothing even
        // after an error.
        if (showDefaultText && defaultText != null) {
            Text(
                text = defaultText,
                modifier = Modifier.align(Alignment.Center),
                color = Color.White,
                fontSize = sizes.sp(14)
            )
        }
    }
}

/**
 * Same flow as CachedImage, except the spinner cannot be turned off, is drawn at 20 instead of 24,
 * and the callbacks are remembered once for the composable's lifetime rather than per url.
 */
@Composable
fun CachedImageSilent(
    url: String?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
    defaultText: String? = null,
    requestSize: Int = 200,
    requestHeight: Int = 200
){
    val sizes = rememberAdaptedSizes()
    val context = LocalContext.current
    val memoryState = MemoryMonitor.memoryState.collectAsState()

    val imageRequest = remember(url, requestSize, requestHeight) {
        if (url.isNullOrBlank()) null else ImageRequest.Builder(context)
            .data(url)
            .diskCacheKey(url)
            .memoryCacheKey(url)
            .crossfade(true)
            .size(Size(requestSize, requestHeight))
            .fallback(R.drawable.ic_launcher)
            .error(R.drawable.ic_launcher)
            .build()
    }

    val shouldShowImage = !memoryState.value.isCritical && !url.isNullOrBlank()

    var isLoading by remember { mutableStateOf(true) }
    var showDefaultText by remember { mutableStateOf(false) }

    // An unkeyed remember works here because the lambdas only write the remembered state holders,
    // which stay the same objects across recompositions.
    val onLoading = remember { { _: AsyncImagePainter.State.Loading ->
        isLoading = true
        showDefaultText = false
    } }
    val onSuccess = remember { { _: AsyncImagePainter.State.Success ->
        isLoading = false
        showDefaultText = false
    } }
    val onError = remember { { _: AsyncImagePainter.State.Error ->
        isLoading = false
        showDefaultText = true
    } }

    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        if (shouldShowImage && imageRequest != null) {
            AsyncImage(
                model = imageRequest,
                contentDescription = contentDescription,
                modifier = Modifier.fillMaxSize(),
                onLoading = onLoading,
                onSuccess = onSuccess,
                onError = onError,
                contentScale = contentScale
            )
        } else {
            // Image skipped (e.g. memory is critical): show the fallback text instead
            if (!url.isNullOrBlank()) {
                // Same skip handling as CachedImage: the label replaces the spinner while the
                // image is withheld.
                showDefaultText = true
                isLoading = false
            }
        }

        if (isLoading && !url.isNullOrBlank()) {
            CircularProgressIndicator(
                modifier = Modifier.size(sizes.dp(20)),
                color = AppColors.primary,
                strokeWidth = sizes.dp(2)
            )
        }

        if (showDefaultText && defaultText != null) {
            Text(
                text = defaultText,
                modifier = Modifier.align(Alignment.Center),
                color = Color.White,
                fontSize = sizes.sp(14)
            )
        }
    }
}
