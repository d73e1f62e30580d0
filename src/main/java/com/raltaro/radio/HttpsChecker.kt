package com.raltaro.radio

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

/**
 * Returns Pair(true, "ok") only when the player reaches STATE_READY within timeoutMs; every other
 * path returns false with a code. onProgress receives a status text and a fraction from 0 to 1.
 */
suspend fun checkHttpsWithExoPlayer(
    context: Context,
    url: String,
    timeoutMs: Long = 5000,
    onProgress: (String, Float) -> Unit = { _, _ -> }
): Pair<Boolean, String> {

    try {
        val httpsUrl = if (url.startsWith("http://", ignoreCase = true)) {
            url.replaceFirst("http://", "https://", ignoreCase = true)
        } else {
            url
        }

        onProgress("Подключение к $httpsUrl", 0.1f)

        // When timeoutMs elapses, the coroutine is cancelled, the invokeOnCancellation handler
        // runs, and the null result is mapped to "timeout" below.
        val result = withTimeoutOrNull(timeoutMs) {
            suspendCancellableCoroutine<Pair<Boolean, String>> { continuation ->

                var player: ExoPlayer? = null
                // The listener, both catch blocks and the cancellation handler all read this flag.
                // Each path sets it before releasing or resuming, so a second callback cannot
                // resume the continuation twice.
                var isResolved = false
                var finalUrl = httpsUrl
                var redirectUrl = ""
                var redirectDetected = false

                try {
                    val mainHandler = Handler(Looper.getMainLooper())

                    // The player is built and driven inside a main-looper post, so its listener
                    // callbacks also arrive on the main thread, where these captured variables are
                    // read and written.
                    mainHandler.post {
                        try {
                            onProgress("Создание плеера...", 0.2f)

                            player = ExoPlayer.Builder(context).build()

                            // Cross-protocol redirects are allowed so that an https-to-http
                            // redirect is followed instead of failing. The 3000 ms connect and
                            // read limits apply per request, inside the outer timeoutMs of 5000 by
                            // default.
                            val httpDataSourceFactory = DefaultHttpDataSource.Factory()
                                .setAllowCrossProtocolRedirects(true)
                                .setConnectTimeoutMs(3000)  // 3 секунды
                                .setReadTimeoutMs(3000)
                                .setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")

                            onProgress("Загрузка потока...", 0.4f)

                            val mediaSource = ProgressiveMediaSource.Factory(httpDataSourceFactory)
                                .createMediaSource(MediaItem.fromUri(httpsUrl))

                            player?.addListener(object : Player.Listener {
                                override fun onPlaybackStateChanged(playbackState: Int) {
                                    if (isResolved) return

                                    when (playbackState) {
                                        Player.STATE_BUFFERING -> {
                                            onProgress("⏳ Буферизация...", 0.6f)
                                        }
                                        // READY means enough data is buffered to start playback,
                                        // which counts as success. The player is released at once
                                        // so the probe does not keep playing audio.
                                        Player.STATE_READY -> {
                                            // ✅ ГОТОВО
                                            onProgress("✅ Поток готов", 1.0f)
                                            isResolved = true
                                            player?.release()
                                            // The timeout may already have cancelled the
                                            // continuation, and resuming a cancelled continuation
                                            // is skipped by this check.
                                            if (continuation.isActive) {
                                                continuation.resume(Pair(true, "ok"))
                                            }
                                        }
                                        // Reaching ENDED before READY means the stream finished
                                        // without giving playable data.
                                        Player.STATE_ENDED -> {
                                            // ❌ станция уже отключена
                                            if (!isResolved) {
                                                isResolved = true
                                                player?.release()
                                                if (continuation.isActive) {
                                                    continuation.resume(Pair(false, "source_error"))
                                                }
                                            }
                                        }
                                    }
                                }

                                override fun onPlayerError(error: PlaybackException) {
                                    if (isResolved) return

                                    val errorMessage = error.message ?: "unknown"
                                    // The error is classified by substrings of its message, tested
                                    // in order, and the first matching branch wins. For example, a
                                    // message containing both "source" and "timeout" gives
                                    // "source_error", because that branch comes before the
                                    // connection branch.
                                    val errorCode = when {
                                        // ✅ Редирект
                                        errorMessage.contains("redirect", ignoreCase = true) ||
                                                errorMessage.contains("302", ignoreCase = true) ||
                                                errorMessage.contains("301", ignoreCase = true) -> {
                                            onProgress("🔄 Обнаружен редирект", 0.5f)
                                            redirectDetected = true
                                            // The regex takes the first run of URL-like characters
                                            // after a lowercase "redirect", or an empty string
                                            // when nothing matches.
                                            val finalRegex = Regex("redirect.*?([a-zA-Z0-9://._?=&-]+)")
                                            redirectUrl = finalRegex.find(errorMessage)?.groupValues?.get(1) ?: ""
                                            finalUrl = redirectUrl
                                            "redirect"
                                        }
                                        // ✅ Самоподписанный сертификат
                                        errorMessage.contains("SSL", ignoreCase = true) &&
                                                (errorMessage.contains("self-signed", ignoreCase = true) ||
                                                        errorMessage.contains("untrusted", ignoreCase = true) ||
                                                        errorMessage.contains("certificate", ignoreCase = true)) -> {
                                            // This branch needs "SSL" together with one of
                                            // "self-signed", "untrusted" or "certificate". A
                                            // certificate message without "SSL" falls through to
                                            // the later branches.
                                            onProgress("🔒 Самоподписанный сертификат", 0.5f)
                                            "self_signed"
                                        }
                                        // ✅ ошибка 404, 403 и т.д.
                                        errorMessage.contains("source", ignoreCase = true) ||
                                                errorMessage.contains("404", ignoreCase = true) ||
                                                errorMessage.contains("403", ignoreCase = true) ||
                                                errorMessage.contains("500", ignoreCase = true) -> {
                                            onProgress("❌ Ошибка источника", 0.5f)
                                            "source_error"
                                        }
                                        // ✅ связи
                                        errorMessage.contains("connect", ignoreCase = true) ||
                                                errorMessage.contains("timeout", ignoreCase = true) ||
                                                errorMessage.contains("unreachable", ignoreCase = true) -> {
                                            onProgress("❌ Ошибка соединения", 0.5f)
                                            "connection_error"
                                        }
                                        else -> {
                                            onProgress("⚠️ Неизвестная ошибка", 0.5f)
                                            "unknown_error"
                                        }
                                    }

                                    // Every error branch ends here, so each classified error
                                    // releases the player and resolves with success false.
                                    isResolved = true
                                    player?.release()
                                    if (continuation.isActive) {
                                        continuation.resume(Pair(false, errorCode))
                                    }
                                }
                            })

                            // The source must be set before prepare() starts loading, and the
                            // listener above is attached first so no state change is missed.
                            player?.setMediaSource(mediaSource)
                            player?.prepare()
                            player?.play()

                        } catch (e: Exception) {
                            // This catches failures while building the player or the media source
                            // inside the posted block, and reports them as "source_error" unless
                            // the check is already resolved.
                            onProgress("❌ Ошибка: ${e.message}", 0.3f)
                            if (!isResolved && continuation.isActive) {
                                isResolved = true
                                player?.release()
                                continuation.resume(Pair(false, "source_error"))
                            }
                        }
                    }

                    // The cancellation handler is not bound to a particular thread, so the release
                    // is posted to the main looper, where the player was created.
                    continuation.invokeOnCancellation {
                        if (!isResolved) {
                            isResolved = true
                            Handler(Looper.getMainLooper()).post { player?.release() }
                        }
                    }
                } catch (e: Exception) {
                    // This catches exceptions thrown while scheduling the work, before the posted
                    // block runs.
                    onProgress("❌ Ошибка: ${e.message}", 0.3f)
                    if (!isResolved && continuation.isActive) {
                        isResolved = true
                        Handler(Looper.getMainLooper()).post { player?.release() }
                        continuation.resume(Pair(false, "source_error"))
                    }
                }
            }
        }

        // A null result can only come from the timeout, because every resume inside the block
        // passes a non-null Pair.
        return result ?: Pair(false, "timeout")

    } catch (e: Exception) {
        // Any exception that escapes the timeout block is reported as "source_error".
        return Pair(false, "source_error")
    }
}

/**
 * Each attempt uses the default timeoutMs of 5000. With maxAttempts = 2, the worst case is about
 * 5000 + 800 + 5000 ms.
 */
suspend fun checkHttpsWithRetry(
    context: Context,
    url: String,
    maxAttempts: Int = 2,
    onProgress: (String, Float) -> Unit = { _, _ -> }
): Pair<Boolean, String> {

    // A maxAttempts of zero or less runs no attempt and falls straight through to the final
    // return.
    repeat(maxAttempts) { attempt ->

        val result = checkHttpsWithExoPlayer(context, url, onProgress = onProgress)

        if (result.first) {
            return result
        }

        // The 800 ms pause happens only between attempts, never after the last one.
        if (attempt < maxAttempts - 1) {
            delay(800)
        }
    }

    // When every attempt fails, the result is "source_error" whatever code the last attempt gave.
    return Pair(false, "source_error")
}
