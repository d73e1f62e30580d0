/*
 * Drives the car screens under Robolectric and checks what they show and play, with stations and
 * their streams served by the HTTP server from StubServerRule. Each test seeds favourites, recent
 * stations or the genre cache, then starts a full session or shows one screen. It then reads the
 * templates the host receives and clicks their items. describe flattens a template to text and
 * clickables maps item titles to click delegates. awaitTemplate polls the host's record of
 * templates, and runUntil pumps the paused main looper while background work runs. The DataStore,
 * MainAutoScreen's class-level state and the player in RadioPlayerManagerHolder outlive one test,
 * so they are reset before and after each one.
 */
package com.raltaro.radio

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.car.app.HandshakeInfo
import androidx.car.app.HostDispatcher
import androidx.car.app.OnDoneCallback
import androidx.car.app.Screen
import androidx.car.app.SessionInfo
import androidx.car.app.media.MediaPlaybackManager
import androidx.car.app.media.model.MediaPlaybackTemplate
import androidx.car.app.model.GridItem
import androidx.car.app.model.GridTemplate
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.OnClickDelegate
import androidx.car.app.model.Row
import androidx.car.app.model.TabTemplate
import androidx.car.app.model.Template
import androidx.car.app.testing.ScreenController
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestAppManager
import androidx.car.app.testing.TestCarContext
import androidx.car.app.testing.TestScreenManager
import androidx.car.app.versioning.CarAppApiLevels
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.Lifecycle
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.test.core.app.ApplicationProvider
import com.raltaro.radio.NavigationPlaylistManager.PlaylistSource
import com.raltaro.radio.data.RadioStation
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The car screens run in the car app library's test host: TestCarContext plays the car, which asks
 * the top screen for its template on every invalidate. Stations come from the local stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
class AndroidAutoTest {

    private val app: Context = ApplicationProvider.getApplicationContext()
    /**
     * The handshake sets the newest car API level, so any API-level check the screens make sees
     * the latest level.
     */
    private val carContext = TestCarContext.createCarContext(app).apply {
        updateHandshakeInfo(HandshakeInfo("car.host", CarAppApiLevels.getLatest()))
    }
    /**
     * Every station URL in these tests points at this server's baseUrl.
     */
    @get:Rule
    val stub = StubServerRule()

    @Before
    fun clearStore() = runBlocking { MainAutoScreen.resetToFavorites(); app.dataStore.edit { it.clear() }; Unit }

    /**
     * Without release and clear, the next test's manager() or session would get this test's player
     * back from the holder; getInstance() is null when the test never created one.
     */
    @After
    fun releasePlayer() {
        RadioPlayerManagerHolder.getInstance()?.release()
        RadioPlayerManagerHolder.clear()
    }

    /**
     * For example, station(3) gives uuid "t3", name "Test 3", tags "russian", votes 97 and a
     * stream at baseUrl/t3/stream; a lower n always gets more votes.
     */
    private fun station(n: Int, genre: String = "Russian") = RadioStation(
        stationuuid = "t$n", name = "Test $n", url = "${stub.server.baseUrl}/t$n/stream",
        country = "Russia", countrycode = "RU", tags = genre.lowercase(), votes = 100 - n
    )

    /**
     * initialize must run before getOrCreateInstance; the !! fails the test at once if no instance
     * comes back.
     */
    private fun manager(): RadioPlayerManager {
        RadioPlayerManagerHolder.initialize(app)
        return RadioPlayerManagerHolder.getOrCreateInstance()!!
    }

    /** One line per template: its kind and title, then each item as "title | text". */
    private fun describe(t: Template): String = when (t) {
        is TabTemplate -> "TabTemplate ${t.tabs.map { it.title }} active=${t.activeTabContentId}\n" +
            describe(t.tabContents.template)
        is ListTemplate -> "ListTemplate ${t.title ?: ""}\n" + t.singleList!!.items.joinToString("\n") {
            // Every list item is cast to Row, so a list holding any other item type throws here;
            // each item becomes a line such as "  Test 3 | …", which awaitTemplate searches.
            val row = it as Row
            "  ${row.title} | ${row.texts.joinToString()}"
        }
        is GridTemplate -> "GridTemplate ${t.title}\n" + t.singleList!!.items.joinToString("\n") {
            // Grid items are cast to GridItem in the same way.
            val item = it as GridItem
            "  ${item.title} | ${item.text}"
        }
        is MessageTemplate -> "MessageTemplate ${t.title}: ${t.message}"
        is MediaPlaybackTemplate -> "MediaPlaybackTemplate ${t.header?.title}"
        else -> t.toString()
    }

    /**
     * Titles become map keys, so if two items share a title, associate keeps only the later one. A
     * TabTemplate yields its active tab's items, and any other template yields none, so clickOn on
     * it throws.
     */
    private fun clickables(t: Template): Map<String, OnClickDelegate?> = when (t) {
        is TabTemplate -> clickables(t.tabContents.template)
        is ListTemplate -> t.singleList!!.items.associate { (it as Row).title.toString() to it.onClickDelegate }
        is GridTemplate -> t.singleList!!.items.associate { (it as GridItem).title.toString() to it.onClickDelegate }
        else -> emptyMap()
    }

    /**
     * The anonymous callback overrides nothing, so the click's success or failure is ignored.
     */
    private fun OnClickDelegate.click() = sendClick(object : OnDoneCallback {})

    /** Runs the main looper, its delays too, while the IO threads work, until [done]. */
    private fun runUntil(what: () -> String, done: () -> Boolean) {
        // This is a wall-clock limit of 30 s; what() is only evaluated for the failure message.
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for ${what()}")
            // The main looper is paused, so posted and delayed tasks run only when its clock is
            // moved. Each turn advances it 100 ms, and the short real sleep lets background
            // threads make progress between turns.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    /**
     * Waits for the top screen's latest template to hold [text]; the car asks a screen for its
     * first template, then again on each invalidate.
     */
    private fun awaitTemplate(text: String): Template {
        // The top screen is captured once, and templates are matched to it by identity; templates
        // for a screen pushed later are not seen here.
        val screen = carContext.getCarService(TestScreenManager::class.java).top
        val latest = {
            carContext.getCarService(TestAppManager::class.java).templatesReturned.lastOrNull { it.first === screen }?.second
        }
        // A screen the host has not asked yet has no template to poll, so it is invalidated to
        // trigger the first request.
        if (latest() == null) screen.invalidate()
        runUntil({ "\"$text\" in ${latest()?.let(::describe)}" }) { latest()?.let { text in describe(it) } == true }
        return latest()!!
    }

    /** Brings the car app to the foreground, so screens pushed from now on start at once. */
    private fun foreground(text: String): Template {
        carContext.lifecycleOwner.registry.currentState = Lifecycle.State.RESUMED
        return awaitTemplate(text)
    }

    private fun show(screen: Screen, text: String): Template {
        // The screen's own lifecycle is resumed first, and foreground then resumes the car app and
        // waits for the text.
        ScreenController(screen).moveToState(Lifecycle.State.RESUMED)
        return foreground(text)
    }

    /** The car binds the service and starts a session, which creates its first screen. */
    private fun startSession() = SessionController(
        Robolectric.buildService(AndroidAutoService::class.java).create().get().onCreateSession(SessionInfo.DEFAULT_SESSION_INFO),
        carContext, Intent()
    ).moveToState(Lifecycle.State.CREATED)

    /**
     * Titles match by substring and the first match in item order wins. So "Test 2" could hit
     * "Test 20" if that came first, and the !! throws when the item has no click delegate.
     */
    private fun clickOn(template: Template, title: String) =
        clickables(template).entries.first { title in it.key }.value!!.click()

    /**
     * With two favourites, starting a session should play the first one and register a media
     * session token. The player's metadata should then show the track title carried by the stream.
     */
    @Test
    fun sessionStartsOnFavourites() {
        val sunnyPop = RadioStation("pop-01", "Sunny Pop FM", url = "${stub.server.baseUrl}/pop-01/stream")
        FavoritesManager(app).run { addToFavorites(sunnyPop); addToFavorites(station(2)) }
        var token: Any? = null
        // The overridden manager keeps the token instead of handing it to the host, so the test
        // can check that one was registered.
        carContext.overrideCarService(MediaPlaybackManager::class.java,
            object : MediaPlaybackManager(carContext, HostDispatcher(), carContext.lifecycleOwner.lifecycle) {
                override fun registerMediaPlaybackToken(t: android.support.v4.media.session.MediaSessionCompat.Token) {
                    token = t
                }
            })

        startSession()
        val manager = RadioPlayerManagerHolder.getInstance()!!
        // The stand-in stream can start and end within one looper step, so its start is recorded.
        var played = manager.state.value.isPlaying
        manager.player!!.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) { played = played || isPlaying }
        })
        runUntil({ "the favourite playing" }) { played }
        // "▶" before the name marks the station now playing in the template.
        val template = foreground("▶ Sunny Pop FM")
        println(describe(template))

        // The session built the playlist from favourites, and pop-01 is current because it was
        // added first.
        assertEquals(PlaylistSource.FAVORITES, manager.getNavigationPlaylistState().source)
        assertEquals("pop-01", manager.state.value.currentStation?.stationuuid)
        assertNotNull(token)
        runUntil({ "the track in the car's metadata" }) { manager.player!!.mediaMetadata.title == "Lena Morgen - Lichter" }
    }

    /**
     * A track change arriving in the stream's metadata must update the title without swapping the
     * player's media item.
     */
    @Test
    fun aNewTrackInTheCarKeepsTheStreamPlaying() {
        FavoritesManager(app).addToFavorites(RadioStation("pop-01", "Sunny Pop FM", url = "${stub.server.baseUrl}/pop-01/stream"))
        // The manager is created before the session so the listener is attached before playback
        // starts; the test relies on the session using this same instance.
        val manager = manager()
        var transitions = 0
        manager.player!!.addListener(object : Player.Listener {
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) { transitions++ }
        })
        startSession()
        runUntil({ "the track in the car's metadata" }) { manager.player!!.mediaMetadata.title == "Lena Morgen - Lichter" }
        // Only the station's start changed the item; the track's metadata did not reload the stream.
        assertEquals(1, transitions)
    }

    /**
     * With no favourites, the session falls back to the saved recent stations; this is checked
     * right after startSession without pumping the looper.
     */
    @Test
    fun sessionFallsBackToRecentStations() {
        StorageManager(app).saveRecentStations(listOf(station(3)))
        startSession()
        val manager = RadioPlayerManagerHolder.getInstance()!!
        assertEquals(PlaylistSource.HISTORY, manager.getNavigationPlaylistState().source)
        assertEquals("t3", manager.state.value.currentStation?.stationuuid)
    }

    /**
     * With neither favourites nor recents, the session loads genres from the server; the wait ends
     * when the playlist's title becomes "Pop".
     */
    @Test
    fun sessionFallsBackToAGenreFromTheServer() {
        startSession()
        val manager = RadioPlayerManagerHolder.getInstance()!!
        runUntil({ "the Pop playlist" }) { manager.getNavigationPlaylistState().sourceTitle == "Pop" }
        assertEquals(PlaylistSource.GENRE, manager.getNavigationPlaylistState().source)
        assertTrue(manager.state.value.currentStation!!.tags!!.contains("pop"))
    }

    /**
     * The row for a nameless recent station shows the unknown_station string instead of an empty
     * title.
     */
    @Test
    fun aRecentStationWithoutANameStillGetsARow() {
        MainAutoScreen.resetToFavorites()
        val manager = manager()
        manager.storageManager.saveRecentStations(listOf(station(1).copy(name = "")))
        show(MainAutoScreen(carContext, manager), carContext.getString(R.string.unknown_station))
    }

    /**
     * The main screen opens on the favourites tab, and switching to "history" and "genres"
     * replaces the tab's content.
     */
    @Test
    fun tabsShowFavouritesHistoryAndGenres() {
        val manager = manager()
        manager.addToFavorites(station(1))
        manager.storageManager.saveRecentStations(listOf(station(2), station(3)))
        val main = MainAutoScreen(carContext, manager)
        val favourites = show(main, "Test 1") as TabTemplate

        favourites.tabCallbackDelegate.sendTabSelected("history", object : OnDoneCallback {})
        val history = awaitTemplate("Test 3")
        // Opening the history tab alone sets the playlist source to HISTORY, before any row is
        // clicked.
        assertEquals(PlaylistSource.HISTORY, manager.getNavigationPlaylistState().source)
        clickOn(history, "Test 3")
        assertEquals("t3", manager.state.value.currentStation?.stationuuid)

        favourites.tabCallbackDelegate.sendTabSelected("genres", object : OnDoneCallback {})
        assertTrue(describe(awaitTemplate("News")).contains("Rock"))
    }

    /**
     * 25 cached Russian stations make a paged grid; only 20 of them become the playlist when one
     * is played.
     */
    @Test
    fun genreListOpensAGenreGridThatPagesAndPlays() {
        val manager = manager()
        manager.storageManager.saveGenresCache(listOf(GenreStations("Russian", (1..25).map { station(it) })))
        val list = show(GenresListAutoScreen(carContext, manager), "Russian")
        clickOn(list, "Russian")

        val firstPage = awaitTemplate("Page 1")
        // Next is clicked, so the grid asks the server for page 2.
        clickOn(firstPage, carContext.getString(R.string.next))
        // The stand-in has no second page of Russian: the grid stays on page 1 and drops Next.
        val grid = carContext.getCarService(TestScreenManager::class.java).top
        // last (not lastOrNull) throws if the grid has never returned a template.
        val latest = { carContext.getCarService(TestAppManager::class.java).templatesReturned.last { it.first === grid }.second }
        runUntil({ "page 1 without Next in ${describe(latest())}" }) {
            "Page 1" in describe(latest()) && carContext.getString(R.string.next) !in clickables(latest())
        }
        clickOn(latest(), "Test 20")
        assertEquals("t20", manager.state.value.currentStation?.stationuuid)
        assertEquals(PlaylistSource.GENRE, manager.getNavigationPlaylistState().source)
        assertEquals(20, manager.navigationPlaylist.size)
    }

    /**
     * The country list for Pop opens Russia's stations as a list, and the action strip's only
     * action switches to a grid.
     */
    @Test
    fun genreByCountriesOpensACountrysStationsAsListOrGrid() {
        val manager = manager()
        manager.storageManager.saveGenresCache(listOf(GenreStations("Pop", listOf(station(7, "Pop")))))
        val countries = show(GenreCountriesAutoScreen(carContext, manager, "Pop"), "Russia")
        clickOn(countries, "Russia")
        val list = awaitTemplate("ListTemplate 🇷🇺 Russia · Pop")
        assertTrue(describe(list).contains("Test 7"))
        (list as ListTemplate).actionStrip!!.actions.single().onClickDelegate!!.click()
        clickOn(awaitTemplate("GridTemplate"), "Test 7")
        assertEquals("t7", manager.state.value.currentStation?.stationuuid)
        // After the switch to the grid, the stored view mode reads false.
        assertFalse(manager.storageManager.getCountryStationsViewMode())
    }

    /**
     * The history screen itself sets the HISTORY source; clicking a row marks that station as
     * playing.
     */
    @Test
    fun historyListsRecentStationsAndPlaysOne() {
        val manager = manager()
        manager.storageManager.saveRecentStations(listOf(station(4), station(5)))
        val history = show(HistoryAutoScreen(carContext, manager), "Test 5")
        assertEquals(PlaylistSource.HISTORY, manager.getNavigationPlaylistState().source)
        clickOn(history, "Test 5")
        awaitTemplate("▶ Test 5")
    }

    /**
     * The header's only end action toggles the current station's favourite: the first click adds
     * t6 and the second removes it.
     */
    @Test
    fun playerScreenTogglesTheFavourite() {
        val manager = manager()
        // The station is played first so the player screen has a current station to toggle.
        manager.playStation(station(6))
        val template = show(PlayerAutoScreen(carContext, manager, "Genre", listOf(station(6))), "Genre")
        val toggle = (template as MediaPlaybackTemplate).header!!.endHeaderActions.single().onClickDelegate!!
        toggle.click()
        assertEquals(listOf("t6"), manager.favoritesManager.getFavorites().map { it.stationuuid })
        toggle.click()
        assertTrue(manager.favoritesManager.getFavorites().isEmpty())
    }

    /**
     * The given text becomes the message, and the title comes from the error string resource.
     */
    @Test
    fun errorScreenShowsItsMessage() {
        val template = show(ErrorAutoScreen(carContext, "no player"), "no player") as MessageTemplate
        assertEquals(carContext.getString(R.string.error), template.title.toString())
    }
}
