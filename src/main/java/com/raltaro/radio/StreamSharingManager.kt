/*
 * Downloads a short piece of a radio stream, wraps it in a small MP3 in the app cache directory
 * with ID3 title and artist tags, and reports the file through a callback, with a 20-second
 * timeout as fallback. saveStreamAndVerify records the URL and arms the timer, then
 * createMp3Directly does a HEAD check, a ranged download and the file build on the IO dispatcher.
 * Results come back on the main dispatcher. lastVerifiedStreamUrl acts as a token: a result is
 * delivered only while it still equals the request's URL, so clearSavedStream or a call for
 * another URL makes older results drop out.
 */
package com.raltaro.radio

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class StreamSharingManager(private val context: Context) {

    /**
     * Token for the request in flight; reportFailure and clearSavedStream set it to null, which
     * silences both the timeout and any late result.
     */
    private var lastVerifiedStreamUrl: String? = null
    private var lastVerifiedTimestamp: Long = 0
    /**
     * The single delivered file; a newer success deletes the previous one before replacing it.
     */
    private var savedMp3File: File? = null

    // Время ожидания проверки потока: 20 секунд
    private val VERIFICATION_TIMEOUT_MS = 20000L

    /**
     * Returns at once; exactly one of the callbacks is expected later, either onVerified with a
     * file or null, or onTimeout.
     */
    fun saveStreamAndVerify(
        streamUrl: String,
        trackName: String,
        stationName: String,
        onVerified: (String?, File?) -> Unit,
        onTimeout: () -> Unit
    ) {
        lastVerifiedStreamUrl = streamUrl
        lastVerifiedTimestamp = System.currentTimeMillis()

        CoroutineScope(Dispatchers.Main).launch {
            delay(VERIFICATION_TIMEOUT_MS)
            val elapsed = System.currentTimeMillis() - lastVerifiedTimestamp
            // Fires only if no failure was reported and no file has been stored, since
            // reportFailure nulls the token and success sets savedMp3File.
            if (lastVerifiedStreamUrl == streamUrl && savedMp3File == null) {
                onTimeout()
                clearSavedStream()
            }
        }

        // Runs after the timer is armed so a fast result can still disarm it.
        createMp3Directly(streamUrl, trackName, stationName, onVerified)
    }

    private fun createMp3Directly(
        streamUrl: String,
        trackName: String,
        stationName: String,
        onVerified: (String?, File?) -> Unit
    ) {
        // Reports the null file once, and only while no timeout or newer call came first; it also
        // disarms the timeout.
        fun reportFailure() = CoroutineScope(Dispatchers.Main).launch {
            if (lastVerifiedStreamUrl != streamUrl) return@launch
            lastVerifiedStreamUrl = null
            onVerified(streamUrl, null)
        }

        CoroutineScope(Dispatchers.IO).launch {
            try {
                if (checkStreamAvailability(streamUrl)) {
                    val smallFragment = downloadSmallFragment(streamUrl)
                    // Fragments of 1024 bytes or less count as failure. With empty title and
                    // artist the tag is 108 bytes and the padding 2520, so a fragment needs at
                    // least 2373 bytes to pass the 5000-byte file check below.
                    if (smallFragment != null && smallFragment.size > 1024) {
                        val mp3File = createMp3File(smallFragment, trackName, stationName, streamUrl)
                        if (mp3File != null && mp3File.exists() && mp3File.length() > 5000) {
                            CoroutineScope(Dispatchers.Main).launch {
                                // A token that changed or was cleared means this result is stale,
                                // so its file is deleted instead of being delivered.
                                if (lastVerifiedStreamUrl != streamUrl) {
                                    mp3File.delete()
                                    return@launch
                                }
                                savedMp3File?.delete()
                                savedMp3File = mp3File
                                lastVerifiedTimestamp = System.currentTimeMillis()
                                onVerified(streamUrl, mp3File)
                            }
                            return@launch
                        } else {
                            reportFailure()
                            return@launch
                        }
                    }
                }
                // Reached when the HEAD check fails or the fragment is null or too short.
                reportFailure()
            } catch (e: Exception) {
                reportFailure()
            }
        }
    }

    private fun downloadSmallFragment(streamUrl: String): ByteArray? {
        return try {
            val url = URL(streamUrl)
            val connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = 5000
            connection.readTimeout = 8000
            connection.setRequestProperty("User-Agent", "Mozilla/5.0")
            // The read loop below also caps at 102400 bytes, but it checks only between reads.
            // Twelve full 8192-byte reads give 98304 bytes and a thirteenth gives 106496, so the
            // result can exceed the range by one buffer.
            connection.setRequestProperty("Range", "bytes=0-102400")
            connection.connect()

            val inputStream = connection.inputStream
            val outputStream = ByteArrayOutputStream()

            val buffer = ByteArray(8192)
            var bytesRead: Int
            var totalRead = 0
            val maxBytes = 100 * 1024

            try {
                while (totalRead < maxBytes) {
                    bytesRead = inputStream.read(buffer)
                    if (bytesRead == -1) break
                    outputStream.write(buffer, 0, bytesRead)
                    totalRead += bytesRead
                }
            } finally {
                inputStream.close()
                connection.disconnect()
            }
            outputStream.toByteArray()
        } catch (e: Exception) {
            // Any connection or read error yields null, which the caller treats as failure.
            null
        }
    }

    private fun createMp3File(
        audioData: ByteArray,
        trackName: String,
        stationName: String,
        streamUrl: String
    ): File? {
        return try {
            val fileName = "radio_${System.currentTimeMillis()}.mp3"
            val file = File(context.cacheDir, fileName)

            FileOutputStream(file).use { fos ->
                val cleanTitle = trackName.replace(Regex("[^a-zA-Zа-яА-Я0-9\\s-]"), "").take(50)
                val cleanArtist = stationName.replace(Regex("[^a-zA-Zа-яА-Я0-9\\s-]"), "").take(50)

                val id3Header = createSimpleId3Tags(cleanTitle, cleanArtist, streamUrl)
                fos.write(id3Header)

                val mp3Header = byteArrayOf(0xFF.toByte(), 0xFB.toByte(), 0x90.toByte(), 0x64)
                // Three copies of the 4-byte header, each followed by 416 zero bytes, add 1260
                // bytes before the audio and again after it.
                repeat(3) {
                    fos.write(mp3Header)
                    fos.write(ByteArray(416))
                }

                val maxAudioSize = 50000
                // At most the first 50000 bytes of the fragment are written.
                val writeSize = if (audioData.size > maxAudioSize) maxAudioSize else audioData.size
                fos.write(audioData.copyOfRange(0, writeSize))

                repeat(3) {
                    fos.write(mp3Header)
                    fos.write(ByteArray(416))
                }
            }

            file
        } catch (e: Exception) {
            null
        }
    }

    private fun replaceInvalidFilenameChars(file: File): File {
        val invalidChars = "[^a-zA-Z0-9._-]"
        val newName = file.name.replace(invalidChars.toRegex(), "_")
        return File(file.parent, newName)
    }

    private fun createSimpleId3Tags(title: String, artist: String, url: String): ByteArray {
        val baos = ByteArrayOutputStream()
        try {
            baos.write("ID3".toByteArray())
            baos.write(3)
            baos.write(0)
            baos.write(0)

            val sizeBytes = byteArrayOf(0, 0, 0, 0)
            baos.write(sizeBytes)

            writeSimpleFrame(baos, "TIT2", title.take(30))
            writeSimpleFrame(baos, "TPE1", artist.take(30))
            writeSimpleFrame(baos, "TALB", "Radio Stream")
            writeSimpleFrame(baos, "TCON", "Podcast")

            val tagData = baos.toByteArray()
            // The ID3v2 size field excludes the 10-byte header.
            val tagSize = tagData.size - 10

            // Synchsafe size uses seven bits per byte; a 300-byte tag becomes 0, 0, 2, 44 because
            // 300 = 2·128 + 44.
            val sizeSynchsafe = byteArrayOf(
                ((tagSize shr 21) and 0x7F).toByte(),
                ((tagSize shr 14) and 0x7F).toByte(),
                ((tagSize shr 7) and 0x7F).toByte(),
                (tagSize and 0x7F).toByte()
            )

            // Copies "ID3", version, revision and flags, puts the real size in bytes 6 to 9, then
            // copies all frames unchanged.
            val finalData = ByteArray(tagData.size)
            System.arraycopy(tagData, 0, finalData, 0, 6)
            System.arraycopy(sizeSynchsafe, 0, finalData, 6, 4)
            System.arraycopy(tagData, 10, finalData, 10, tagSize)

            return finalData
        } catch (e: Exception) {
            // An empty tag makes the file start directly with the header blocks.
            return ByteArray(0)
        }
    }

    private fun writeSimpleFrame(baos: ByteArrayOutputStream, frameId: String, text: String) {
        try {
            val textBytes = text.toByteArray(Charset.forName("UTF-16BE"))
            // The 5 extra bytes are the encoding byte, the FE FF byte order mark and the two-byte
            // terminator. "Radio Stream" is 24 bytes in UTF-16BE, so the size is 29 and the frame
            // takes 39 bytes with its 10-byte header.
            val frameSize = textBytes.size + 5

            baos.write(frameId.toByteArray())
            baos.write(intToBytes(frameSize, 4))
            baos.write(0)
            baos.write(0)
            baos.write(1)
            baos.write(0xFE)
            baos.write(0xFF)
            baos.write(textBytes)
            baos.write(0)
            baos.write(0)
        } catch (e: Exception) {
            // Игнорируем
        }
    }

    /**
     * Big-endian: value 29 with size 4 gives 00 00 00 1D.
     */
    private fun intToBytes(value: Int, size: Int): ByteArray {
        val bytes = ByteArray(size)
        for (i in 0 until size) {
            bytes[size - 1 - i] = ((value shr (i * 8)) and 0xFF).toByte()
        }
        return bytes
    }

    /**
     * Any status outside 200 to 299, or any exception such as a connect timeout after 3 seconds,
     * stops the whole flow with a failure report.
     */
    private suspend fun checkStreamAvailability(streamUrl: String): Boolean {
        return try {
            val url = URL(streamUrl)
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "HEAD"
            connection.connectTimeout = 3000
            connection.setRequestProperty("User-Agent", "Mozilla/5.0")
            val responseCode = connection.responseCode
            connection.disconnect()
            responseCode in 200..299
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Also nulls the token, so pending results for earlier calls delete their files and report
     * nothing.
     */
    fun clearSavedStream() {
        savedMp3File?.let {
            if (it.exists()) it.delete()
            savedMp3File = null
        }
        lastVerifiedStreamUrl = null
        lastVerifiedTimestamp = 0
    }

    /**
     * Returns null if the file was removed from disk, but the field keeps its reference.
     */
    fun getSavedMp3File(): File? {
        return savedMp3File?.takeIf { it.exists() }
    }
}
