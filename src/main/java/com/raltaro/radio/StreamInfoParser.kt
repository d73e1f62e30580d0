/*
 * Fetches and normalizes metadata for an internet radio stream. getStreamDetails first requests an
 * XSPF playlist derived from the stream URL and reads it with a pull parser plus regexes over its
 * annotation text. Only when that gives no stream location does it probe SHOUTcast-style status
 * pages built from the same URL. Every name shown to the user passes through
 * cleanStationOrTrackName, which relies on a Latin-1 to UTF-8 repair and on decodeHtmlEntities.
 * Network work runs on the IO dispatcher through one shared OkHttp client, and errors inside the
 * fetches are caught and returned as StreamDetails values.
 */
package com.raltaro.radio

import android.content.Context
import java.net.URLDecoder
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import okhttp3.OkHttpClient
import okhttp3.Request
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * The context is used only to read string resources; when useRussianStrings is true, fixed Russian
 * literals replace those resources in every user-facing message.
 */
class StreamInfoParser(
    private val context: Context,
    private val useRussianStrings: Boolean = false
) {

    /**
     * One client serves the XSPF request and every status-page probe, so the 15-second connect and
     * read limits bound each attempt, and redirects are followed before isSuccessful is checked.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()
    
    /**
     * Перекодирование текста через UTF‑8.
     */
    fun encodeForStorage(text: String): String {
        return if (text.isBlank()) text else try {
            // Bytes are encoded and decoded with the same charset, so for well-formed text the
            // result equals the input; a thrown exception returns the text unchanged.
            String(text.toByteArray(Charsets.UTF_8), Charsets.UTF_8)
        } catch (e: Exception) {
            text
        }
    }

    /**
     * Декодирует сохранённый текст:
     * 1) пустой текст возвращается как есть;
     * 2) иначе попробовать восстановить UTF‑8, если получили "кракозябры" (знаки '?');
     * 3) применить декодирование HTML‑сущностей (числовых и именованных).
     */
    fun decodeFromStorage(text: String): String {
        if (text.isBlank()) return text
        var decoded = text

        try {
            // Text read as Latin-1 where UTF-8 was meant shows up with '?' in it. Each char is
            // turned back into one Latin-1 byte (chars outside Latin-1 become '?') and the bytes
            // are reread as UTF-8. The result is kept only if it has no '?' and is not blank,
            // otherwise the original stays. Strings of three chars or fewer are never tried.
            if (decoded.contains("?") && decoded.length > 3) {
                val candidate = String(decoded.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
                if (!candidate.contains("?") && candidate.isNotBlank()) {
                    decoded = candidate
                }
            }
        } catch (e: Exception) {
            // No-op
        }

        // Entity decoding also collapses whitespace and trims, so the result can differ from the
        // input even when no repair happened.
        decoded = decodeHtmlEntities(decoded)

        return decoded
    }

    /**
     * Санитизация имени станции/трека:
     * - если в тексте есть '?', попытаться восстановить UTF‑8 и вернуть более читаемый вариант;
     * - декодировать HTML‑сущности;
     */
    fun cleanStationOrTrackName(name: String?, useFallbackIfMissing: Boolean = false, fallbackName: String? = null): String {
        // Null or blank names return at once: the decoded fallback when allowed and non-blank,
        // otherwise the unknown-station text; no repair is attempted.
        if (name == null || name.isBlank()) {
            return if (useFallbackIfMissing) {
                fallbackName?.takeIf { it.isNotBlank() }?.let { decodeHtmlEntities(it) }
                    ?: if (useRussianStrings) "Неизвестная станция" else context.getString(R.string.stream_unknown_station)
            } else {
                if (useRussianStrings) "Неизвестная станция" else context.getString(R.string.stream_unknown_station)
            }
        }
        var cleaned: String = name

        // With fallback enabled, any '?' in the name, or a name made only of '?', '!' and
        // whitespace, swaps in the raw fallback before repair, so a non-blank fallback is
        // preferred over a damaged name.
        if ((cleaned.contains("?") || cleaned.matches(Regex("^[?\\s?!]+$"))) && useFallbackIfMissing) {
            fallbackName?.takeIf { it.isNotBlank() }?.let { cleaned = it }
        }

        try {
            // Same Latin-1 to UTF-8 repair as in decodeFromStorage, applied to whichever text was
            // chosen above.
            if (cleaned.contains("?") && cleaned.length > 3) {
                val candidate = String(cleaned.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
                if (!candidate.contains("?") && candidate.isNotBlank()) {
                    cleaned = candidate
                }
            }
        } catch (e: Exception) {
        }

        val decoded = decodeHtmlEntities(cleaned)

        val safe = decoded.trim()
        // \p{Punct} covers ASCII punctuation only. Example: "???" is too short for repair, decodes
        // unchanged, trims to "???" and matches this pattern, so without fallback the
        // unknown-station text is returned.
        return if (safe.isBlank() || safe.matches(Regex("^[\\s\\p{Punct}]+$"))) {
            if (useFallbackIfMissing) {
                fallbackName?.takeIf { it.isNotBlank() }?.let { decodeHtmlEntities(it) }
                    ?: if (useRussianStrings) "Неизвестная станция" else context.getString(R.string.stream_unknown_station)
            } else {
                if (useRussianStrings) "Неизвестная станция" else context.getString(R.string.stream_unknown_station)
            }
        } else {
            safe
        }
    }
    
    /**
     * Декодирование HTML-сущностей в тексте
     */
    fun decodeHtmlEntities(text: String): String {
        if (text.isBlank()) return text
        
        var result = text
        
        // Only decimal references are handled in this pass; hexadecimal forms other than the one
        // named below pass through unchanged.
        val pattern = Pattern.compile("&#(\\d+);")
        val matcher = pattern.matcher(result)
        val stringBuffer = StringBuilder()
        var lastEnd = 0
        
        // Copies the text between matches and substitutes each match; the tail after the last
        // match is added once the loop ends.
        while (matcher.find()) {
            stringBuffer.append(result, lastEnd, matcher.start())
            val code = matcher.group(1)?.toIntOrNull()
            // Zero, values above 0x10FFFF and digit runs too long for Int (toIntOrNull gives null)
            // are left as written. For example "&#65;" becomes "A", and "&#0;" stays.
            if (code != null && code > 0 && code <= 0x10FFFF) {
                stringBuffer.appendCodePoint(code)
            } else {
                stringBuffer.append(matcher.group(0))
            }
            lastEnd = matcher.end()
        }
        stringBuffer.append(result.substring(lastEnd))
        // The named pass then runs on this already-decoded string. Because "&amp;" goes first,
        // double-escaped input is decoded twice: "&amp;lt;" becomes "&lt;" and then "<". The
        // numeric forms in that list only match text produced by the "&amp;" step, as with
        // "&amp;#39;".
        result = stringBuffer.toString()
        
        // Named entities are replaced after the numeric pass and in this order, "&amp;" first.
        result = result
            .replace("&amp;", "&")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&apos;", "'")
            .replace("&nbsp;", " ")
            .replace("&#39;", "'")
            .replace("&#34;", "\"")
            .replace("&#039;", "'")
            .replace("&#x27;", "'")
            .replace("&mdash;", "—")
            .replace("&ndash;", "–")
            .replace("&laquo;", "«")
            .replace("&raquo;", "»")
            .replace("&copy;", "©")
            .replace("&reg;", "®")
            .replace("&trade;", "™")
        
        // Every run of whitespace, including newlines and spaces from "&nbsp;", becomes one space,
        // so multi-line text comes back on a single line.
        result = result.replace(Regex("\\s+"), " ")
        result = result.trim()
        
        return result
    }
    
    suspend fun getStreamDetails(url: String): StreamDetails = withContext(Dispatchers.IO) {
        try {
            val xspfUrl = if (url.endsWith(".xspf")) url else "$url.xspf"
            
            val streamDetails = parseXspf(xspfUrl)
            
            // A non-empty location means the playlist was usable; the status probe runs only
            // otherwise, and its result is used only when it reports online.
            if (streamDetails.streamUrl.isNotEmpty()) {
                return@withContext streamDetails
            }
            
            val statusCheck = checkShoutcastStatus(url)
            if (statusCheck.isOnline) {
                return@withContext statusCheck
            }
            
            return@withContext StreamDetails(
                isOnline = false,
                errorMessage = if (useRussianStrings) "Не удалось получить информацию о потоке" else context.getString(R.string.stream_info_failed)
            )
        } catch (e: Exception) {
            // Any exception reaching here yields an offline result whose message is formatted from
            // a template and the exception message.
            return@withContext StreamDetails(isOnline = false, errorMessage = String.format(if (useRussianStrings) "Ошибка: " else context.getString(R.string.stream_info_error, ""), e.message))
        }
    }
    
    private suspend fun parseXspf(xspfUrl: String): StreamDetails = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url(xspfUrl)
                .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                .addHeader("Accept", "application/xspf+xml, application/xml, text/xml, */*")
                .build()
            
            val response = client.newCall(request).execute()
            
            // A non-success status closes the response and returns StreamDetails with default
            // values.
            if (!response.isSuccessful) {
                response.close()
                return@withContext StreamDetails()
            }
            
            // string() reads the whole body into memory; a null body also yields default values.
            val xspfText = response.body?.string() ?: return@withContext StreamDetails()
            
            val factory = XmlPullParserFactory.newInstance()
            val xpp = factory.newPullParser()
            xpp.setInput(xspfText.byteInputStream(), "UTF-8")
            
            var eventType = xpp.eventType
            var streamTitle = ""
            var streamGenre = ""
            var streamLocation = ""
            
            var streamAnnotation = ""
            var streamInfo = ""
            
            // Each listed tag overwrites its variable, so when a tag appears several times, such
            // as a playlist title and a track title, the last one in document order wins. nextText
            // reads the element's text and leaves the parser on its end tag; an element with child
            // elements makes it throw, which the outer catch turns into default values.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        when (xpp.name) {
                            "title" -> streamTitle = xpp.nextText()
                            "location" -> streamLocation = xpp.nextText()
                            "creator" -> streamGenre = xpp.nextText()
                            "info" -> streamInfo = xpp.nextText()
                            "annotation" -> streamAnnotation = xpp.nextText()
                        }
                    }
                }
                eventType = xpp.next()
            }
            
            var currentTrack = ""
            // Without MULTILINE, $ means end of input, so the lazy group stops at the first
            // newline or at the end; the other annotation fields below use the same shape.
            val streamTitleMatch = Regex("Stream Title:\\s*(.*?)(?:\n|$)", RegexOption.IGNORE_CASE).find(streamAnnotation)
            if (streamTitleMatch != null) {
                currentTrack = streamTitleMatch.groupValues[1].trim()
            }
            
            // Track name priority: the annotation's Stream Title line, then the title tag, then a
            // title= parameter in the URL-decoded info tag.
            if (currentTrack.isBlank() && streamTitle.isNotBlank()) {
                currentTrack = streamTitle
            }
            
            if (currentTrack.isBlank() && streamInfo.isNotBlank()) {
                try {
                    val decodedInfo = URLDecoder.decode(streamInfo, "UTF-8")
                    
                    if (decodedInfo.contains("title=")) {
                        // The value runs up to the next '&', e.g. "artist=X&title=Song Name&x=1"
                        // gives "Song Name"; a decode error leaves the track blank.
                        val titleMatch = Regex("title=([^&]+)").find(decodedInfo)
                        if (titleMatch != null) {
                            currentTrack = titleMatch.groupValues[1].trim()
                        }
                    }
                } catch (e: Exception) { }
            }
            
            val streamDescriptionMatch = Regex("Stream Description:\\s*(.*?)(?:\n|$)", RegexOption.IGNORE_CASE).find(streamAnnotation)
            val streamDescription = streamDescriptionMatch?.groupValues?.get(1)?.trim() ?: ""
            
            // A missing Stream Description falls back to the creator tag text, which was read into
            // streamGenre.
            val shouldUseDescription = streamDescription.isBlank() && streamGenre.isNotBlank()
            val finalStreamDescription = if (shouldUseDescription) streamGenre else streamDescription
            
            val listenersCurrentMatch = Regex("Current Listeners:\\s*(\\d+)", RegexOption.IGNORE_CASE).find(streamAnnotation)
            val listenersCurrent = listenersCurrentMatch?.groupValues?.get(1)?.toIntOrNull() ?: 0
            
            val listenersPeakMatch = Regex("Peak Listeners:\\s*(\\d+)", RegexOption.IGNORE_CASE).find(streamAnnotation)
            val listenersPeak = listenersPeakMatch?.groupValues?.get(1)?.toIntOrNull() ?: 0
            
            val genreMatch = Regex("Stream Genre:\\s*(.*?)(?:\n|$)", RegexOption.IGNORE_CASE).find(streamAnnotation)
            val genre = genreMatch?.groupValues?.get(1)?.trim() ?: ""
            
            val contentTypeMatch = Regex("Content Type:\\s*(.*?)(?:\n|$)", RegexOption.IGNORE_CASE).find(streamAnnotation)
            val contentType = contentTypeMatch?.groupValues?.get(1)?.trim() ?: ""
            
            var bitrate = 0
            // The first number followed by kbps anywhere in the annotation wins. Without one, the
            // first digit run of the content type is accepted only inside 32..320, e.g.
            // "audio/mpeg 128" gives 128 while "mp3" gives 0 because 3 is out of range.
            val bitrateMatch1 = Regex("(\\d+)\\s*kbps", RegexOption.IGNORE_CASE).find(streamAnnotation)
            if (bitrateMatch1 != null) {
                bitrate = bitrateMatch1.groupValues[1].toIntOrNull() ?: 0
            }
            
            if (bitrate == 0 && contentType.isNotBlank()) {
                val bitrateMatch2 = Regex("(\\d+)").find(contentType)
                if (bitrateMatch2 != null) {
                    val possibleBitrate = bitrateMatch2.groupValues[1].toIntOrNull()
                    if (possibleBitrate != null && possibleBitrate in 32..320) {
                        bitrate = possibleBitrate
                    }
                }
            }
            
            val decodedStreamTitle = cleanStationOrTrackName(streamTitle, useFallbackIfMissing = false, fallbackName = null)
            
            val decodedStreamName = cleanStationOrTrackName(currentTrack, useFallbackIfMissing = false, fallbackName = null)
            
            // With fallback on, a blank or punctuation-only description is replaced by the cleaned
            // track name, which then passes through entity decoding a second time.
            val decodedStreamDescription = cleanStationOrTrackName(
                finalStreamDescription, 
                useFallbackIfMissing = true, 
                fallbackName = decodedStreamName.takeIf { it.isNotBlank() }
            )
            
            // The annotation is returned raw; only the info text is URL-decoded, keeping its raw
            // form if decoding throws, e.g. on a malformed % sequence.
            val decodedStreamAnnotation = streamAnnotation
            
            val decodedStreamInfo = try {
                URLDecoder.decode(streamInfo, "UTF-8")
            } catch (e: Exception) {
                streamInfo
            }
            
            // Online here means only that the playlist named a location; nothing is fetched from
            // that location.
            return@withContext StreamDetails(
                streamUrl = streamLocation,
                streamTitle = decodedStreamTitle,
                streamName = decodedStreamName,
                streamDescription = decodedStreamDescription,
                streamAnnotation = decodedStreamAnnotation,
                streamInfo = decodedStreamInfo,
                listenersCurrent = listenersCurrent,
                listenersPeak = listenersPeak,
                genre = genre,
                contentType = contentType,
                bitrate = bitrate,
                isOnline = streamLocation.isNotEmpty()
            )
            
        } catch (e: Exception) {
            // Network, XML and parsing errors are printed and turned into default values instead
            // of propagating to getStreamDetails.
            e.printStackTrace()
            return@withContext StreamDetails()
        }
    }
    
    private suspend fun checkShoutcastStatus(url: String): StreamDetails = withContext(Dispatchers.IO) {
        try {
            val baseUrl = when {
                url.contains("/stream") -> url.substringBefore("/stream")
                url.contains(".aac") -> url.substringBeforeLast(".aac")
                url.contains(".mp3") -> url.substringBeforeLast(".mp3")
                url.contains(".ogg") -> url.substringBeforeLast(".ogg")
                url.contains("listen.pls") -> url.substringBefore("listen.pls")
                url.contains(";") -> url.substringBefore(";")
                else -> url
            }
            
            val statusUrls = listOf(
                if (baseUrl.endsWith("/")) "$baseUrl" + "index.html?sid=1" else "$baseUrl/index.html?sid=1",
                if (baseUrl.endsWith("/")) "$baseUrl" + "stats?sid=1" else "$baseUrl/stats?sid=1",
                if (baseUrl.endsWith("/")) "$baseUrl" + "7.html" else "$baseUrl/7.html"
            )
            
            var body = ""
            // Candidates are tried in order and the first successful response ends the loop even
            // if its body is empty; unsuccessful responses are closed and thrown errors just move
            // on to the next address.
            for (statusUrl in statusUrls) {
                try {
                    val request = Request.Builder()
                        .url(statusUrl)
                        .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                        .build()
                    
                    val response = client.newCall(request).execute()
                    if (response.isSuccessful) {
                        body = response.body?.string() ?: ""
                        break
                    }
                    response.close()
                } catch (e: Exception) {
                    // пробуем следующий адрес
                }
            }
            
            // An empty body after all attempts reports the status as unavailable without any
            // parsing.
            if (body.isBlank()) {
                return@withContext StreamDetails(isOnline = false, errorMessage = if (useRussianStrings) "Не удалось получить статус" else context.getString(R.string.stream_status_failed))
            }
            
            // The word OK standing alone anywhere in the page also counts as online.
            val isOnline = body.contains("Stream is up", ignoreCase = true) ||
                          body.contains("Server is currently up", ignoreCase = true) ||
                          Regex("\\bOK\\b").containsMatchIn(body)
            
            var listeners = 0
            // "12 of 500 listeners" gives 12; the Current Listeners label is read only when that
            // phrase is absent. Missing or unparsable numbers stay 0.
            val listenersMatch1 = Regex("(\\d+)\\s+of\\s+(\\d+)\\s+listeners", RegexOption.IGNORE_CASE).find(body)
            if (listenersMatch1 != null) {
                listeners = listenersMatch1.groupValues[1].toIntOrNull() ?: 0
            } else {
                val listenersMatch2 = Regex("Current Listeners:\\s*(\\d+)", RegexOption.IGNORE_CASE).find(body)
                if (listenersMatch2 != null) {
                    listeners = listenersMatch2.groupValues[1].toIntOrNull() ?: 0
                }
            }
            
            var peak = 0
            val peakMatch = Regex("Listener Peak:\\s*(\\d+)", RegexOption.IGNORE_CASE).find(body)
            if (peakMatch != null) {
                peak = peakMatch.groupValues[1].toIntOrNull() ?: 0
            }
            
            var bitrate = 0
            val bitrateMatch = Regex("(\\d+)\\s*kbps", RegexOption.IGNORE_CASE).find(body)
            if (bitrateMatch != null) {
                bitrate = bitrateMatch.groupValues[1].toIntOrNull() ?: 0
            }
            
            var title = ""
            val titleMatch = Regex("Stream Name:\\s*(.*?)(?:\\n|$)", RegexOption.IGNORE_CASE).find(body)
            if (titleMatch != null) {
                title = titleMatch.groupValues[1].trim()
            }
            // Without a Stream Name line, the HTML title is used with a SHOUTcast suffix and its
            // dash or bar removed, e.g. "My Radio - SHOUTcast" becomes "My Radio". The title match
            // does not cross line breaks.
            if (title.isBlank()) {
                val htmlTitleMatch = Regex("<title>(.*?)</title>", RegexOption.IGNORE_CASE).find(body)
                if (htmlTitleMatch != null) {
                    title = htmlTitleMatch.groupValues[1].trim()
                }
                title = title.replace(Regex("\\s*[-|]\\s*SHOUTcast\\s*", RegexOption.IGNORE_CASE), "")
            }
            
            // A blank title comes back as the unknown-station text, since no fallback is given.
            val decodedTitle = cleanStationOrTrackName(title, useFallbackIfMissing = false, fallbackName = null)
            
            val statusText = if (isOnline) 
                (if (useRussianStrings) "Онлайн" else context.getString(R.string.stream_status_online)) 
            else 
                (if (useRussianStrings) "Оффлайн" else context.getString(R.string.stream_status_offline))
            
            // Name and title both carry the page title, and errorMessage carries the online or
            // offline label even when the probe succeeded.
            return@withContext StreamDetails(
                streamName = decodedTitle,
                streamTitle = decodedTitle,
                listenersCurrent = listeners,
                listenersPeak = peak,
                bitrate = bitrate,
                isOnline = isOnline,
                errorMessage = statusText
            )
            
        } catch (e: Exception) {
            // Exceptions outside the per-address attempts land here as an offline result built the
            // same way as in getStreamDetails.
            return@withContext StreamDetails(isOnline = false, errorMessage = String.format(if (useRussianStrings) "Не удалось проверить статус: " else context.getString(R.string.stream_status_check_error, ""), e.message))
        }
    }
}
