/*
 * Tests FirebaseRadioApi's radio-browser queries and StreamInfoParser's stream details against the
 * server StubServerRule starts. The first test covers top stations, search, tag lists, paging and
 * the top list served from the file cache offline. The second reads the details of two streams.
 */
package com.raltaro.radio

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StreamSourcesTest {

    @get:Rule
    val stub = StubServerRule()

    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Test
    fun radioBrowserTopStationsSkipBrokenAndSearchMatchesName() = runBlocking {
        val api = FirebaseRadioApi(context)
        val top = api.getTopStations(3)
        assertEquals(listOf("US Top 40", "Classic Rock Radio", "Русское Радио Тест"), top.map { it.name })
        // Every resolved stream URL in the top list points at the local server.
        assertTrue(top.all { it.url_resolved!!.startsWith(stub.server.baseUrl) })
        assertEquals(listOf("Jazz à Paris", "Jazzwelle Hamburg", "London Jazz Club", "Smooth Jazz Lounge"),
            api.searchStations("jazz").map { it.name })
        // The broken station is left out of the rock tag list.
        assertFalse(api.getStationsByTag("rock").any { it.name == "Broken Rock Stream" })
        // The next page of "All" goes on past the top list.
        val next = api.getStationsByTag("All", 3, 3)
        // Limit 3 from offset 3 gives three stations, none of them among the first three.
        assertEquals(3, next.size)
        assertTrue(next.none { it in top })
        // Offline, the last top list comes from the file cache.
        stub.server.stop()
        assertEquals(top, api.getTopStations(3, forceRefresh = true))
    }

    @Test
    fun streamDetailsFromXspfElseShoutcastStatusPage() = runBlocking {
        val parser = StreamInfoParser(context)
        // pop-01 yields name, bitrate and listeners; pop-02, per the test's name, falls back to
        // the Shoutcast status page for online state, title and listeners.
        val icecast = parser.getStreamDetails("${stub.server.baseUrl}/pop-01/stream")
        assertEquals("Lena Morgen - Lichter", icecast.streamName)
        assertEquals(128, icecast.bitrate)
        assertEquals(10, icecast.listenersCurrent)
        val shoutcast = parser.getStreamDetails("${stub.server.baseUrl}/pop-02/stream")
        assertTrue(shoutcast.isOnline)
        assertEquals("Hit Radio Berlin", shoutcast.streamTitle)
        assertEquals(80, shoutcast.listenersCurrent)
    }
}
