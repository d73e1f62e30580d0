/*
 * Checks the storage managers against the app's DataStore and SharedPreferences, through new
 * instances that stand for an app restart. Favourites, track history, the blacklist, recent and
 * current stations, settings, caches and the navigation playlist are each written and then read
 * back. Values stored as JSON are then overwritten with broken JSON, which must read as empty.
 * Each test starts from an empty DataStore.
 */
package com.raltaro.radio

import android.content.Context
import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.raltaro.radio.data.RadioStation
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private fun st(id: String) = RadioStation(stationuuid = id, name = "Station $id")

    @Before
    fun clearStore() = runBlocking { context.dataStore.edit { it.clear() }; Unit }

    @Test
    fun favouritesSurviveRestartAndCorruptJsonReadsEmpty() {
        FavoritesManager(context).apply {
            listOf("a", "b", "c").forEach { addToFavorites(st(it)) }
            // Adding a uuid that is already a favourite returns false.
            assertFalse(addToFavorites(st("a")))
            removeFromFavorites("b")
            reorderFavorites(listOf("c", "a"))
            updateStationName("a", "Mine")
        }
        val favorites = FavoritesManager(context).getFavorites()
        assertEquals(listOf("c", "a"), favorites.map { it.stationuuid })
        assertEquals("Mine", favorites[1].customName)

        context.getSharedPreferences("favorites_prefs", Context.MODE_PRIVATE).edit()
            .putString("favorites_list", "{broken").commit()
        assertTrue(FavoritesManager(context).getFavorites().isEmpty())
    }

    /**
     * Of the four tracks saved for s1, " — " is not kept. The repeat of "Song A" moves it to the
     * front without making a second entry, so s1 reads newest first as Song A, Song B. s2's track
     * stays out of s1's history.
     */
    @Test
    fun trackHistoryIsNewestFirstPerStationWithoutRepeats() {
        PlaylistManager(context).apply {
            saveTrack("Song A", "s1", "One", "http://x")
            saveTrack(" — ", "s1", "One", "http://x")
            saveTrack("Song B", "s1", "One", "http://x")
            saveTrack("Song A", "s1", "One", "http://x")
            saveTrack("Song C", "s2", "Two", "http://y")
        }
        val history = PlaylistManager(context).getStationHistory("s1")
        assertEquals(listOf("Song A", "Song B"), history.map { it.trackName })

        context.getSharedPreferences("playlist_prefs", Context.MODE_PRIVATE).edit()
            .putString("playlist_history", "[{oops").commit()
        assertTrue(PlaylistManager(context).getAllTracks().isEmpty())
    }

    /**
     * Entries are trimmed, and matching ignores case and looks for the entry inside the title. So
     * "rock" is refused as already covered by "Rock Anthem", and "ROCK ANTHEM (live)" matches.
     */
    @Test
    fun blacklistAddMatchRemoveClearAndOneStoredKey() {
        val manager = BlacklistManager(context)
        assertTrue(manager.addToBlacklist(" Rock Anthem "))
        assertFalse(manager.addToBlacklist("rock"))
        assertTrue(manager.addToBlacklist("Polka"))
        assertTrue(manager.isTrackBlacklisted("ROCK ANTHEM (live)"))
        assertFalse(manager.isTrackBlacklisted("Jazz"))
        val heard = mutableListOf<String>()
        manager.setOnBlacklistMatchListener { heard += it }
        // After one notification, a match right away returns false and is not reported. Once 2 s
        // of main-looper time pass, the same title is reported, so the listener hears exactly two
        // titles.
        assertTrue(manager.checkTrackAndNotify("rock anthem"))
        assertFalse(manager.checkTrackAndNotify("Polka Party"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(manager.checkTrackAndNotify("Polka Party"))
        assertEquals(listOf("rock anthem", "Polka Party"), heard)
        // What BlacklistManager saves is what the blacklist extension property reads.
        assertEquals(listOf("Rock Anthem", "Polka"), StorageManager(context).blacklist)
        assertEquals(listOf("Rock Anthem", "Polka"), BlacklistManager(context).getBlacklist())

        // Removing ignores case, so "polka" removes "Polka"; a second removal finds nothing and
        // returns false.
        assertTrue(manager.removeFromBlacklist("polka"))
        assertFalse(manager.removeFromBlacklist("polka"))
        assertEquals(listOf("Rock Anthem"), BlacklistManager(context).getBlacklist())
        manager.clearBlacklist()
        assertTrue(BlacklistManager(context).getBlacklist().isEmpty())

        val storage = StorageManager(context)
        // Broken JSON written directly under BLACKLIST_KEY reads back as an empty blacklist.
        runBlocking { context.dataStore.edit { it[storage.BLACKLIST_KEY] = "[not json" } }
        assertTrue(BlacklistManager(context).getBlacklist().isEmpty())
    }

    /**
     * Recent stations keep their saved order, and the current station is read back by a new
     * instance; broken JSON under RECENT_STATIONS_KEY reads as empty.
     */
    @Test
    fun recentStationsAndCurrentStationReadBackAndCorruptJsonReadsEmpty() {
        val storage = StorageManager(context)
        storage.saveRecentStations(listOf(st("b"), st("a")))
        storage.saveCurrentStation(st("b"))
        val restarted = StorageManager(context)
        assertEquals(listOf("b", "a"), restarted.getRecentStations().map { it.stationuuid })
        assertEquals("b", restarted.getCurrentStation()?.stationuuid)

        runBlocking { context.dataStore.edit { it[storage.RECENT_STATIONS_KEY] = "][" } }
        assertTrue(StorageManager(context).getRecentStations().isEmpty())
    }

    /**
     * Each saved setting reads back through a new StorageManager. GuestModeFlow and GenreOrderFlow
     * read the same keys from the raw DataStore flow, where the genre order is a JSON array
     * string.
     */
    @Test
    fun settingsAndCachesAreReadBackUnderTheKeysTheirFlowsUse() {
        StorageManager(context).apply {
            saveAutoSwitchInterval(45)
            saveGuestMode(true)
            saveGenreOrder(listOf("Rock", "Pop"))
            saveMemoryState(12f, true, false)
            saveGenresCache(listOf(GenreStations("Rock", listOf(st("r")))))
        }
        val storage = StorageManager(context)
        assertEquals(45, storage.autoSwitchInterval)
        assertTrue(storage.getGuestMode())
        assertEquals(listOf("Rock", "Pop"), storage.getGenreOrder())
        assertEquals(Triple(12f, true, false), storage.getMemoryState())
        assertEquals("r", storage.getGenresCache()!!.single().stations.single().stationuuid)
        runBlocking {
            val data = context.dataStore.data
            assertTrue(GuestModeFlow(data, storage).first())
            assertEquals("[\"Rock\",\"Pop\"]", GenreOrderFlow(data, storage).first())
        }
    }

    /**
     * With no playlist set, getNextStation falls back to favourites. With current "b" in a, b, c,
     * a, next gives c and previous gives a. Stepping from "c" wraps to a, and stepping back from
     * "a" wraps to c.
     */
    @Test
    fun navigationPlaylistStepsAndWrapsAndItsStoredCopyExpires() {
        val favorites = FavoritesManager(context).apply { clearAllFavorites(); addToFavorites(st("f")) }
        val storage = StorageManager(context)
        val navigation = NavigationPlaylistManager(favorites, storage)
        assertEquals("f", navigation.getNextStation()?.stationuuid)

        navigation.setNavigationPlaylist(listOf(st("a"), st("b"), st("c"), st("a")),
            NavigationPlaylistManager.PlaylistSource.GENRE, "Rock", "b")
        assertEquals("c", navigation.getNextStation()?.stationuuid)
        assertEquals("a", navigation.getPreviousStation()?.stationuuid)
        assertEquals("a", navigation.getNextStation("c")?.stationuuid)
        assertEquals("c", navigation.getPreviousStation("a")?.stationuuid)

        storage.saveNavigationPlaylist(navigation.getNavigationPlaylist(), "GENRE", "Rock")
        // The repeated "a" is gone by the time the playlist is stored, leaving three stations.
        assertEquals(3, StorageManager(context).getNavigationPlaylist()?.stations?.size)
        runBlocking {
            context.dataStore.edit {
                // Moving the saved timestamp back 3,700,000 ms, about 61.7 minutes, makes the
                // stored playlist read as absent.
                it[storage.NAVIGATION_TIMESTAMP_KEY] = System.currentTimeMillis() - 3_700_000L
            }
        }
        assertNull(StorageManager(context).getNavigationPlaylist())
    }
}
