/*
 * Tests FirebaseStorageManager against a local directory named by the radio.storage.dir system
 * property, with a fresh temporary folder per test. A full sync downloads stations from the
 * radio-browser endpoints of the server in StubServerRule and writes the station and genre files.
 * A failed sync keeps the files written before it. The admin editor helpers list, load and delete
 * files through Compose state. The local cache is checked for expiry and for its stats.
 */
package com.raltaro.radio

import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FirebaseStorageTest {

    @get:Rule
    val stub = StubServerRule()

    @get:Rule
    val bucket = TemporaryFolder()

    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Before
    fun useEmptyBucket() {
        // Each test points storage at its own empty temporary folder, so nothing is available
        // until a sync runs.
        System.setProperty("radio.storage.dir", bucket.root.path)
    }

    @Test
    fun syncSavesGenresFromRadioBrowserThenListsReadsAndDeletes() = runBlocking {
        val manager = FirebaseStorageManager(context)
        assertFalse(manager.isDataAvailableInFirebase())
        manager.syncFullDatabaseToFirebase()
        assertTrue(manager.isDataAvailableInFirebase())
        assertTrue(manager.getGenresListFromFirebase()!!.containsAll(listOf("Pop", "Rock", "Russian", "Hard rock")))
        // limit = 2 returns only the first two Rock stations, in this order.
        assertEquals(listOf("Classic Rock Radio", "Hard Rock Hell"),
            manager.getStationsByGenreFromFirebase("Rock", limit = 2).map { it.name })

        assertTrue(manager.getFileContent("all/stations.json")!!.contains("Sunny Pop FM"))
        assertTrue(manager.getFileSize("genres/Pop.json") > 0)
        // A sync whose downloads fail ends in an error and keeps what the last one stored.
        stub.server.stop()
        assertTrue(runCatching { manager.syncFullDatabaseToFirebase() }.isFailure)
        assertTrue(manager.getFileContent("all/stations.json")!!.contains("Sunny Pop FM"))

        // The admin file editor: list, open and delete the top-level files.
        val files = mutableStateOf(manager.listFilesInFirebase())
        assertEquals(listOf("genres_list.json"), files.value.files.map { it.name })
        assertEquals(listOf("all", "genres"), files.value.folders)
        val content = mutableStateOf("")
        loadFileContent(manager, files.value.files[0], context, content, mutableStateOf(false))
        assertTrue(content.value.contains("\"Rock\""))
        // After deleting, the helper refreshes the file list state, which becomes empty; a second
        // delete returns false and the content reads null.
        deleteFileAndRefresh(manager, files.value.files[0], context, files)
        assertEquals(emptyList<Any>(), files.value.files)
        assertFalse(manager.deleteFileFromFirebase("genres_list.json"))
        assertNull(manager.getFileContent("genres_list.json"))
    }

    @Test
    fun localCacheStatsAndExpiry() = runBlocking {
        val manager = FirebaseStorageManager(context)
        // There is no cache before anything is saved, and a TTL of 0 makes a saved cache invalid
        // at once.
        assertFalse(manager.isCacheValid())
        val stations = FirebaseRadioApi(context).getTopStations(5)
        manager.saveStationsCache(stations)
        manager.saveGenresCache(listOf(GenreStations("Pop", stations)))
        assertTrue(manager.isCacheValid())
        assertFalse(manager.isCacheValid(ttlMillis = 0))
        val stats = manager.getDatabaseStats()
        // The stats count the five saved stations and the one genre, and lastUpdate equals the
        // genres cache timestamp.
        assertEquals(5, stats["totalStations"])
        assertEquals(1, stats["totalGenres"])
        assertEquals(manager.getGenresCacheTimestamp(), stats["lastUpdate"])
    }
}
