/*
 * Fetches a stream server's status page and scrapes online state, bitrate, listener counts and
 * stream name into a StreamStatus. checkStreamStatus runs its blocking call on the IO dispatcher
 * and builds the page URL from the stream URL. It then matches regexes against the text of the
 * parsed HTML body. Failure paths return an offline status with an error message rather than
 * throwing.
 */
package com.raltaro.radio

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.jsoup.Jsoup
import org.jsoup.parser.Parser

class StreamInfoService {
    /**
     * One client per service instance, with 10-second connect and read timeouts, is shared by
     * every call.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    suspend fun checkStreamStatus(streamUrl: String): StreamStatus = withContext(Dispatchers.IO) {
        val isShoutcast = try {
            streamUrl.contains("/stream")
        } catch (e: Exception) { 
            return@withContext StreamStatus(isOnline = false, error = e.message ?: "Unknown error") 
        }
        
        try {
            val streamSegment = Regex("/stream(?=[/?#]|$)").findAll(streamUrl).lastOrNull()
            val baseUrl = if (isShoutcast && streamSegment != null) streamUrl.replaceRange(streamSegment.range, "/index.html?sid=1")
                         else "$streamUrl/index.html?sid=1"
            val request = Request.Builder()
                .url(baseUrl)
                .addHeader("User-Agent", "Mozilla/5.0")
                .build()
            val response = client.newCall(request).execute()
            if (!response.isSuccessful) {
                response.close()
                // A non-2xx response returns early with its code as the error, and nothing is
                // parsed.
                return@withContext StreamStatus(isOnline = false, error = "HTTP ${response.code}")
            }
            val html = response.body?.string() ?: ""
            val doc = Jsoup.parse(html)
            val bodyText = doc.body()?.text() ?: ""

            // Case is ignored for the phrases, the word OK must stand alone, and any one marks the stream online.
            val isOnline = bodyText.contains("Stream is up", true) ||
                          bodyText.contains("Server is currently up", true) ||
                          Regex("\\bOK\\b").containsMatchIn(bodyText)

            // Missing matches leave bitrate empty and the counts at 0. For example, "128 kbps, 5
            // of 100 listeners (3 unique)" gives "128", 5, 100 and 3.
            val bitrateMatch = Regex("(\\d+)\\s*kbps", RegexOption.IGNORE_CASE).find(bodyText)
            val bitrate = bitrateMatch?.groupValues?.get(1) ?: ""

            val listenerMatch = Regex("(\\d+)\\s+of\\s+(\\d+)\\s+listeners", RegexOption.IGNORE_CASE).find(bodyText)
            val listeners = listenerMatch?.groupValues?.get(1)?.toIntOrNull() ?: 0
            val maxListeners = listenerMatch?.groupValues?.get(2)?.toIntOrNull() ?: 0
            val uniqueMatch = Regex("(\\d+)\\s+unique", RegexOption.IGNORE_CASE).find(bodyText)
            val uniqueListeners = uniqueMatch?.groupValues?.get(1)?.toIntOrNull() ?: 0
            // Read from the HTML, where the line or cell breaks that end the name still stand.
            val nameMatch = Regex("Stream Name:\\s*(?:<[^>]*>\\s*)*([^<\\n]*)", RegexOption.IGNORE_CASE).find(html)
            // Entities such as &amp; are decoded before trimming, and no match gives an empty
            // name.
            val streamName = nameMatch?.groupValues?.get(1)?.let { Parser.unescapeEntities(it, false) }?.trim() ?: ""

            StreamStatus(
                isOnline = isOnline, 
                bitrate = bitrate, 
                listeners = listeners, 
                maxListeners = maxListeners,
                uniqueListeners = uniqueListeners, 
                streamName = streamName
            )
        } catch (e: Exception) { 
            StreamStatus(isOnline = false, error = e.message ?: "Unknown error") 
        }
    }
}
