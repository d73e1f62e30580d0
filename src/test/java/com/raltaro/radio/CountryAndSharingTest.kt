/*
 * Covers two features on the shared Android test setup: country detection and stream-clip sharing.
 * Country detection takes the country from the default locale, and uses a network lookup when the
 * locale has none. Sharing records a snippet of a stream served by StubServerRule into an MP3
 * file, then sends it to a chat app through a FileProvider content URI.
 */
package com.raltaro.radio

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CountryAndSharingTest {

    @get:Rule
    val stub = StubServerRule()

    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()

    /**
     * Locale.FRANCE carries "FR", so no lookup is needed. Locale.ENGLISH has no country, so
     * getCountry falls back to the lookup, which answers "DE" here, while the sync variant is
     * expected to give "US".
     */
    @Test
    fun countryFromLocaleElseIpLookup() = runBlocking {
        val locale = Locale.getDefault()
        try {
            Locale.setDefault(Locale.FRANCE)
            assertEquals("FR", CountryDetector.getCountry(context))
            Locale.setDefault(Locale.ENGLISH)
            assertEquals("DE", CountryDetector.getCountry(context))
            assertEquals("US", CountryDetector.getCountrySync(context))
        } finally {
            Locale.setDefault(locale)
        }
    }

    @Test
    fun streamSnippetIsSavedThenSharedToWhatsApp() {
        val manager = StreamSharingManager(context)
        var saved: File? = null
        // The first callback receives the saved file, and the error callback is left empty, so a
        // failure shows up as the timeout below.
        manager.saveStreamAndVerify("${stub.server.baseUrl}/jazz-01/stream", "Blue Hour", "Smooth Jazz Lounge", { _, file -> saved = file }, {})
        val deadline = System.currentTimeMillis() + 10_000
        // Idling the main looper runs anything posted there, such as a callback delivered on the
        // main thread.
        while (saved == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val file = saved!!
        // A real recording is longer than 5000 bytes and starts with the ASCII bytes "ID3", the
        // header of an ID3v2 tag on an MP3.
        assertTrue(file.length() > 5000 && file.readBytes().copyOf(3).contentEquals("ID3".toByteArray()))
        assertEquals(file, manager.getSavedMp3File())

        // Shared from the screen, so from an activity.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        sendMp3ToWhatsApp(activity, file, "Blue Hour", "Smooth Jazz Lounge", "${stub.server.baseUrl}/jazz-01/stream")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("com.whatsapp", intent.`package`)
        // The file is expected under the fileprovider authority's shared_audio path, keeping its
        // own name.
        assertEquals("content://com.raltaro.radio.fileprovider/shared_audio/${file.name}",
            (intent.getParcelableExtra(Intent.EXTRA_STREAM) as Uri?).toString())
    }
}
