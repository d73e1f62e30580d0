// Stand-in for the outside servers the app calls, run on this machine: the app's own station server
// (stations.example: genre tree, genre, sub-genre and country pages as zip or gz JSON), the
// radio-browser API (de1.api.radio-browser.info), the IP-to-country lookup (ip-api.com) and, for
// each station, its audio stream (a generated WAV), its Icecast .xspf or Shoutcast status pages and
// its favicon. Every answer is built from stubs/stations.json. The clients reach it through the
// system property radio.server (Config.SERVER_URL), which puts the original host first in the path.
package com.raltaro.radio.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.PushbackInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyStore
import java.time.Instant
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.GZIPOutputStream
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManagerFactory
import kotlin.math.PI
import kotlin.math.sin
import net.lingala.zip4j.io.outputstream.ZipOutputStream
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.EncryptionMethod

/**
 * Serves every fake outside server from one loopback HttpServer, built once from the stations JSON
 * read at construction. start() opens a public socket whose connections are peeked: a first byte
 * of 0x16 is wrapped in the lazy TLS context, and both kinds are piped byte for byte to the inner
 * server. handle() routes by the first path segment: the app's own zip or gzip JSON pages,
 * radio-browser lists, the IP lookup, or one station's stream, favicon and status pages. Stream
 * and favicon addresses in answers come from baseUrl, which is empty until start() has run.
 */
class StubServer(private val dataFile: File = File("stubs/stations.json")) {

    private val gson = Gson()
    private val data: JsonObject = JsonParser.parseString(dataFile.readText()).asJsonObject
    private val stations: List<JsonObject> = data.getAsJsonArray("stations").map { it.asJsonObject }
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private var front: ServerSocket? = null
    var baseUrl: String = ""
        private set

    /**
     * The stations' TLS: the self-signed certificate for 127.0.0.1 in stubs/stub-tls.p12. It also trusts
     * that certificate, so a client given its socket factory sees a station with a valid certificate.
     */
    val tls: SSLContext by lazy {
        val password = "stubpass".toCharArray()
        val store = KeyStore.getInstance("PKCS12").apply { dataFile.resolveSibling("stub-tls.p12").inputStream().use { load(it, password) } }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
        SSLContext.getInstance("TLS").apply { init(keys.keyManagers, trust.trustManagers, null) }
    }

    /** Starts on the given port (0: any free one) and returns the base URL to put in radio.server. */
    fun start(port: Int = 0): String {
        val pool = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { ex ->
            try {
                handle(ex)
            } catch (e: Exception) {
                send(ex, 500, "text/plain", e.toString().toByteArray())
            } finally {
                ex.close()
            }
        }
        http.executor = pool
        http.start()
        // The public port takes plain HTTP and TLS alike (a station's https:// address differs only in
        // its scheme): a first byte 0x16, a TLS handshake, gets the certificate; both are piped to http.
        val socket = object : ServerSocket(port, 50, InetAddress.getByName("127.0.0.1")) {
            override fun accept() = PeekSocket().also { implAccept(it) }
        }
        pool.execute {
            while (!socket.isClosed) {
                val client = try { socket.accept() } catch (e: IOException) { break }
                pool.execute { relay(client, http.address.port) }
            }
        }
        server = http
        front = socket
        executor = pool
        baseUrl = "http://127.0.0.1:${socket.localPort}"
        return baseUrl
    }

    /** A connection whose first byte can be read and put back. */
    private class PeekSocket : Socket() {
        private val input by lazy { PushbackInputStream(super.getInputStream()) }
        override fun getInputStream(): PushbackInputStream = input
    }

    private fun relay(client: PeekSocket, port: Int) {
        try {
            val first = client.getInputStream().read()
            if (first < 0) return client.close()
            client.getInputStream().unread(first)
            val outer = if (first != 0x16) client
                else (tls.socketFactory.createSocket(client, null, client.port, true) as SSLSocket).apply { useClientMode = false }
            val inner = Socket("127.0.0.1", port)
            // Both streams are taken here: once the other direction ends, its sockets are closed.
            val fromInner = inner.getInputStream()
            val toOuter = outer.getOutputStream()
            executor?.execute { pipe(fromInner, toOuter, outer, inner) }
            pipe(outer.getInputStream(), inner.getOutputStream(), outer, inner)
        } catch (e: IOException) {
            client.close()
        }
    }

    private fun pipe(from: InputStream, to: OutputStream, vararg sockets: Socket) {
        try {
            from.copyTo(to)
        } catch (e: IOException) {
        } finally {
            sockets.forEach { it.close() }
        }
    }

    fun stop() {
        front?.close()
        server?.stop(0)
        executor?.shutdownNow()
        server = null
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.trim('/').split('/')
        val query = (ex.requestURI.rawQuery ?: "").split('&').filter { it.contains('=') }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        when (path[0]) {
            "stations.example" -> ownServer(ex, path.drop(2))
            "de1.api.radio-browser.info" -> radioBrowser(ex, path.drop(2), query)
            "ip-api.com" -> sendJson(ex, mapOf("status" to "success", "countryCode" to data.get("ipCountry").asString))
            else -> stationPage(ex, path)
        }
    }

    // ---- the app's own server: /app/index/..., /app/genres/..., /app/country/... ----

    private fun ownServer(ex: HttpExchange, p: List<String>) {
        val file = p.lastOrNull() ?: ""
        val body: Any? = when {
            p == listOf("index", "genres-tree.json.zip") ->
                stations.groupBy { str(it, "genre") }.mapValues { (_, l) -> l.map { str(it, "subgenre") }.distinct().sorted() } +
                    // each country code too, with its genres: the app's country view shows those groups
                    stations.groupBy { str(it, "countrycode") }.mapValues { (_, l) -> l.map { str(it, "genre") }.distinct().sorted() }
            p.size == 3 && p[0] == "country" && file.startsWith("summary.json") -> {
                val inCountry = stations.filter { str(it, "countrycode").equals(p[1], true) }
                if (inCountry.isEmpty()) null else mapOf(
                    "country" to p[1].uppercase(),
                    "total" to inCountry.size,
                    "genres" to inCountry.map { str(it, "genre") }.distinct().sorted(),
                    "sub_genres" to inCountry.map { str(it, "subgenre") }.distinct().sorted()
                )
            }
            p.size in 4..5 && p[p.size - 2] == "all" -> genrePage(p, file.substringBefore('.').toIntOrNull() ?: 0)
            else -> null
        }
        if (body == null) return send(ex, 404, "text/plain", "not found".toByteArray())
        val json = gson.toJson(body).toByteArray()
        if (file.endsWith(".gz")) send(ex, 200, "application/gzip", gzip(json))
        else send(ex, 200, "application/zip", zip(json))
    }

    private fun genrePage(p: List<String>, offset: Int): Map<String, Any?>? {
        val (type, match) = when {
            p[0] == "genres" && p.size == 4 -> "genre" to { s: JsonObject -> slug(str(s, "genre")) == slug(p[1]) }
            p[0] == "genres" -> "subgenre" to { s: JsonObject -> slug(str(s, "genre")) == slug(p[1]) && slug(str(s, "subgenre")) == slug(p[2]) }
            p[0] == "country" && p.size == 4 -> "country" to { s: JsonObject -> str(s, "countrycode").equals(p[1], true) }
            p[0] == "country" -> "country_genre" to { s: JsonObject ->
                str(s, "countrycode").equals(p[1], true) && (slug(str(s, "genre")) == slug(p[2]) || slug(str(s, "subgenre")) == slug(p[2]))
            }
            else -> return null
        }
        val selected = stations.filter(match).sortedWith(compareByDescending<JsonObject> { num(it, "votes") }.thenBy { str(it, "name") })
        if (selected.isEmpty()) return null
        val page = selected.drop(offset).take(PAGE_SIZE)
        val hasMore = offset + PAGE_SIZE < selected.size
        return mapOf(
            "genre" to p.subList(1, p.size - 2).joinToString("/"),
            "total" to selected.size,
            "offset" to offset,
            "limit" to PAGE_SIZE,
            "hasMore" to hasMore,
            "nextOffset" to if (hasMore) offset + PAGE_SIZE else null,
            "generated" to Instant.now().toString(),
            "filter" to mapOf("type" to type, "value" to p.subList(1, p.size - 2).joinToString("/")),
            "stations" to page.map(::station)
        )
    }

    // ---- radio-browser: /json/stations/..., /json/countries ----

    private fun radioBrowser(ex: HttpExchange, p: List<String>, q: Map<String, String>) {
        if (p == listOf("countries")) {
            val countries = stations.groupBy { str(it, "countrycode") }
                .map { (code, l) -> mapOf("name" to str(l[0], "country"), "code" to code, "stationcount" to l.size) }
                .sortedBy { it["name"] as String }
            return sendJson(ex, countries.take(q["limit"]?.toIntOrNull() ?: countries.size))
        }
        var list = stations.filter { q["hidebroken"] != "true" || num(it, "lastcheckok", 1) != 0 }
        val byName = compareBy<JsonObject> { str(it, "name").lowercase() }
        list = when {
            // Plain lists are always sorted by name here, and topvote by votes. Ordering
            // parameters such as order and reverse, which the radio-browser API honours, are
            // ignored. Apart from the search filters, only offset, limit and hidebroken are read.
            p == listOf("stations") -> list.sortedWith(byName)
            p == listOf("stations", "topvote") -> list.sortedByDescending { num(it, "votes") }
            p == listOf("stations", "search") -> list.filter { s ->
                (q["name"] == null || str(s, "name").contains(q["name"]!!, true)) &&
                    (q["tag"] == null || tags(s).contains(q["tag"]!!.lowercase())) &&
                    (q["countrycode"] == null || str(s, "countrycode").equals(q["countrycode"], true))
            }.sortedWith(byName)
            // A tag matches here only when it equals one of the station's comma-separated tags,
            // ignoring case. Radio-browser's bytag also matches part of a tag and leaves exact
            // matching to bytagexact.
            p.size == 3 && p[1] == "bytag" -> list.filter { tags(it).contains(p[2].lowercase()) }.sortedWith(byName)
            p.size == 3 && p[1] == "bycountrycodeexact" -> list.filter { str(it, "countrycode").equals(p[2], true) }.sortedWith(byName)
            else -> return send(ex, 404, "text/plain", "not found".toByteArray())
        }
        val offset = q["offset"]?.toIntOrNull() ?: 0
        sendJson(ex, list.drop(offset).take(q["limit"]?.toIntOrNull() ?: list.size).map(::station))
    }

    // ---- a station's own server: /<uuid>/stream, stream.xspf, index.html, stats, 7.html, favicon.png ----

    private fun stationPage(ex: HttpExchange, p: List<String>) {
        val index = stations.indexOfFirst { str(it, "stationuuid") == p[0] }
        val s = stations.getOrNull(index)
        val shoutcast = s != null && str(s, "server") == "shoutcast"
        when {
            s == null || p.size != 2 -> send(ex, 404, "text/plain", "not found".toByteArray())
            p[1] == "stream" -> send(ex, 200, "audio/wav", wav(220.0 + 20 * index))
            p[1] == "favicon.png" -> send(ex, 200, "image/png", png(index))
            p[1] == "stream.xspf" && !shoutcast -> send(ex, 200, "application/xspf+xml", xspf(s).toByteArray())
            p[1] in listOf("index.html", "stats", "7.html") && shoutcast -> send(ex, 200, "text/html", shoutcastPage(s).toByteArray())
            else -> send(ex, 404, "text/plain", "not found".toByteArray())
        }
    }

    private fun xspf(s: JsonObject): String {
        val x = { v: String -> v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") }
        return """<?xml version="1.0" encoding="UTF-8"?>
<playlist xmlns="http://xspf.org/ns/0/" version="1">
<title>${x(str(s, "name"))}</title>
<creator>${x(str(s, "genre"))}</creator>
<trackList><track>
<location>$baseUrl/${str(s, "stationuuid")}/stream</location>
<title>${x(str(s, "track"))}</title>
<annotation>Stream Title: ${x(str(s, "track"))}
Stream Description: ${x(str(s, "name"))}
Content Type: audio/wav
Bitrate: ${num(s, "bitrate")} kbps
Current Listeners: ${num(s, "clickcount") % 100}
Peak Listeners: ${num(s, "clickcount")}
Stream Genre: ${x(str(s, "subgenre"))}</annotation>
<info>${x(str(s, "name"))}</info>
</track></trackList>
</playlist>
"""
    }

    private fun shoutcastPage(s: JsonObject): String {
        val listeners = num(s, "clickcount") % 100
        return """<html><head><title>${str(s, "name")} - SHOUTcast</title></head><body>
<br>Server is currently up and public.
<br>Stream is up at ${num(s, "bitrate")} kbps with $listeners of 500 listeners ($listeners unique)
<br>Listener Peak: ${num(s, "clickcount")}
<br>Stream Name: ${str(s, "name")}
<br>Stream Genre: ${str(s, "subgenre")}
<br>Current Song: ${str(s, "track")}
</body></html>
"""
    }

    // ---- helpers ----

    /** A station as the clients read it, with stream and favicon addresses on this server. */
    private fun station(s: JsonObject): JsonObject = s.deepCopy().apply {
        addProperty("url", "$baseUrl/${str(s, "stationuuid")}/stream")
        addProperty("url_resolved", "$baseUrl/${str(s, "stationuuid")}/stream")
        addProperty("favicon", "$baseUrl/${str(s, "stationuuid")}/favicon.png")
    }

    private fun str(s: JsonObject, key: String) = s.get(key)?.asString ?: ""
    private fun num(s: JsonObject, key: String, default: Int = 0) = s.get(key)?.asInt ?: default
    private fun tags(s: JsonObject) = str(s, "tags").lowercase().split(',').map { it.trim() }
    private fun slug(v: String) = v.trim().lowercase().replace(" ", "-")

    private fun sendJson(ex: HttpExchange, body: Any) = send(ex, 200, "application/json", gson.toJson(body).toByteArray())

    private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        if (ex.requestMethod == "HEAD" || body.isEmpty()) {
            ex.sendResponseHeaders(code, -1)
        } else {
            ex.sendResponseHeaders(code, body.size.toLong())
            ex.responseBody.write(body)
        }
    }

    /** Encrypted with the string ZipDecryptor holds, as the own server's .json.zip files are. */
    private fun zip(json: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out, "ZIP_PASSWORD_PLACEHOLDER".toCharArray()).use { zip ->
            zip.putNextEntry(ZipParameters().apply {
                fileNameInZip = "data.json"
                isEncryptFiles = true
                encryptionMethod = EncryptionMethod.ZIP_STANDARD
            })
            zip.write(json)
            zip.closeEntry()
        }
        return out.toByteArray()
    }

    private fun gzip(json: ByteArray): ByteArray =
        ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(json) } }.toByteArray()

    /** Ten seconds of a sine tone, 8 kHz mono 16-bit PCM. */
    private fun wav(frequency: Double): ByteArray {
        val rate = 8000
        val samples = rate * 10
        val buf = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        buf.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(samples * 2)
        for (i in 0 until samples) buf.putShort((sin(2 * PI * frequency * i / rate) * 8000).toInt().toShort())
        return buf.array()
    }

    /** A plain 32x32 square in a colour of its own for each station. */
    private fun png(index: Int): ByteArray {
        val image = BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = Color.getHSBColor(index / stations.size.toFloat(), 0.6f, 0.9f)
        g.fillRect(0, 0, 32, 32)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    companion object {
        /** The own server's page size: the app asks for its pages 20 stations apart. */
        const val PAGE_SIZE = 20

        /** Runs the server on the port given (default 8080) until the process ends. */
        @JvmStatic
        fun main(args: Array<String>) {
            val url = StubServer().start(args.firstOrNull()?.toIntOrNull() ?: 8080)
            println("Stub server at $url (run the app with -Dradio.server=$url)")
            Thread.currentThread().join()
        }
    }
}
