/*
 * Checks RadioPlayerManager end to end under Robolectric, with real playback against the local
 * server that StubServerRule starts and whose address every station URL here is built from. setUp
 * initializes RadioPlayerManagerHolder with the application and takes the manager from it;
 * tearDown releases the manager and clears the holder after each test. Work queued on the main
 * looper runs only when the test idles it, while the server and player run on their own threads.
 * Tests therefore advance virtual time through waitFor and poll the state flow instead of
 * asserting straight after a call. Besides play and pause, the tests cover navigation through the
 * media session, the notification service and receiver, auto-switching, the blacklist, the HTTPS
 * check, spoken time, language and station-name fixes.
 */
package com.raltaro.radio

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import com.raltaro.radio.data.RadioStation
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RadioPlayerManagerTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    @get:Rule
    val stub = StubServerRule()
    /**
     * Read on every use, so the address is taken after the rule's before() has started the server.
     */
    private val base get() = stub.server.baseUrl
    private lateinit var rpm: RadioPlayerManager

    /**
     * URLs take the form base/uuid/stream and the name defaults to the uuid, so station("missing")
     * is both named and identified "missing"; the second test expects its stream to fail.
     */
    private fun station(uuid: String, name: String = uuid) = RadioStation(uuid, name, url = "$base/$uuid/stream")
    /**
     * Getters, so each use builds a new RadioStation against the current server address.
     */
    private val pop1 get() = station("pop-01", "Sunny Pop FM")
    private val pop3 get() = station("pop-03", "Synth Wave 24")
    private val pop5 get() = station("pop-05", "Radio Étoile")

    /** Runs the main looper (virtual time) while the stub server and the player work for real. */
    private fun waitFor(stepMs: Long = 10, condition: () -> Boolean) {
        // The 60-second deadline is wall-clock time, while idleFor moves only Robolectric's
        // virtual clock; the condition is checked before each step, so one that is already true
        // returns at once.
        val end = System.currentTimeMillis() + 60_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            // Each step runs the main-looper tasks due within stepMs of virtual time, then sleeps
            // 10 ms of real time so the server and player threads can progress; stepMs 60_000, as
            // in the spoken-time test, moves the virtual clock a minute per loop.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            Thread.sleep(10)
        }
    }

    /**
     * Returns a lambda rather than a Boolean, so waitFor reads the state afresh on every loop.
     */
    private fun playing(uuid: String) = { rpm.state.value.let { it.isPlaying && it.currentStation?.stationuuid == uuid } }

    @Before
    fun setUp() {
        // initialize must come before getOrCreateInstance; a null instance fails the test here
        // through the !! operator.
        RadioPlayerManagerHolder.initialize(context)
        rpm = RadioPlayerManagerHolder.getOrCreateInstance()!!
    }

    @After
    fun tearDown() {
        // Runs after every test, failed ones included; the failing-stream test has already
        // released the manager once itself.
        rpm.release()
        RadioPlayerManagerHolder.clear()
    }

    @Test
    fun playsStationWithTrackFromStreamInfoAndTogglesPause() {
        rpm.playStation(pop1)
        waitFor(condition = playing("pop-01"))
        // The track name arrives after playback starts, from the stream's info, so it gets its own
        // wait.
        waitFor { rpm.state.value.currentTrack.isNotEmpty() }
        assertEquals("Lena Morgen - Lichter", rpm.state.value.currentTrack)
        // The same track heads the station's history in the playlist manager, and an amplitude
        // above 0.1 shows that audio data reached the waveform state.
        assertEquals("Lena Morgen - Lichter", rpm.playlistManager.getStationHistory("pop-01").first().trackName)
        assertTrue(AudioWaveformState.amplitudes.value.any { it > 0.1f })

        // The first toggle pauses and the second resumes the same station.
        rpm.togglePlayPause()
        waitFor { !rpm.state.value.isPlaying }
        rpm.togglePlayPause()
        waitFor(condition = playing("pop-01"))
        // After a stop, one tap opens the station again.
        rpm.stop()
        rpm.togglePlayPause()
        waitFor(condition = playing("pop-01"))
    }

    @Test
    fun failingStreamNoStationAndNoPlayer() {
        // With no station chosen yet, toggling picks none: currentStation stays null.
        rpm.togglePlayPause()
        assertNull(rpm.state.value.currentStation)

        rpm.playStation(station("missing"))
        // The failure shows only as a status message, so the test waits for that and then checks
        // that nothing plays.
        waitFor { rpm.state.value.statusMessage != null }
        assertFalse(rpm.state.value.isPlaying)

        // After release, playStation leaves the state as it was: the current station is still the
        // failed one, checked at once without waiting.
        rpm.release()
        rpm.playStation(pop1)
        assertEquals("missing", rpm.state.value.currentStation?.stationuuid)
    }

    @Test
    fun nextAndPreviousFollowTheNavigationPlaylist() {
        // With the list pop1, pop3, pop5 and pop1 at index 0, next gives index 1 (pop-03),
        // previous returns to 0, and a second previous wraps to index 2 (pop-05).
        rpm.setNavigationPlaylistFromApp(listOf(pop1, pop3, pop5), "Pop")
        rpm.playStation(pop1)
        // Commands go through the media session's player, and the state is asserted right after
        // each call without waiting.
        val session = rpm.mediaSession!!.player
        session.seekToNext()
        assertEquals("pop-03", rpm.state.value.currentStation?.stationuuid)
        // The state must flag this change as a navigation switch.
        assertTrue(rpm.state.value.isNavigationSwitch)
        session.seekToPrevious()
        session.seekToPrevious()
        assertEquals("pop-05", rpm.state.value.currentStation?.stationuuid)
        waitFor(condition = playing("pop-05"))
    }

    @Test
    fun notificationButtonsReachTheReceiver() {
        // Sent before any playlist exists, the Next action only shows a toast.
        MediaNotificationReceiver().onReceive(context, Intent(MediaNotificationReceiver.ACTION_NEXT))
        assertEquals("No stations to switch to", ShadowToast.getTextOfLatestToast())
        rpm.setNavigationPlaylistFromApp(listOf(pop1, pop3), "Pop")
        rpm.playStation(pop1)
        waitFor(condition = playing("pop-01"))
        // Starting playback starts MediaNotificationService with UPDATE_NOTIFICATION; Robolectric
        // records that start rather than running it, so the test builds the service from the
        // recorded intent and starts it with start id 1.
        val started = shadowOf(context).nextStartedService
        assertEquals("UPDATE_NOTIFICATION", started.action)
        val service = Robolectric.buildService(MediaNotificationService::class.java, started).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Sunny Pop FM", shadowOf(notification).contentTitle)
        // Titles in button order, as the assertion below shows: 0 Previous, 1 play/pause, 2 Next,
        // 3 Stop; subtracting actions[1] removes that one label and leaves the other three in
        // order.
        val actions = notification.actions.map { it.title.toString() }
        // The play/pause label follows the state when the notification was built, which the
        // stream can change while the service starts.
        assertEquals(listOf("Previous", "Next", "Stop"), actions - actions[1])
        assertTrue(actions[1] in setOf("Play", "Pause"))

        // actions[2] is Next: sending its pending intent and idling the looper delivers it, moving
        // from pop-01 to pop-03.
        notification.actions[2].actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        waitFor(condition = playing("pop-03"))
        // actions[1], play/pause, pauses the new station.
        notification.actions[1].actionIntent.send()
        waitFor { !rpm.state.value.isPlaying }

        // A start with STOP_FOREGROUND makes the service stop itself.
        val stopped = Robolectric.buildService(MediaNotificationService::class.java, Intent("STOP_FOREGROUND")).create().startCommand(0, 2).get()
        assertTrue(shadowOf(stopped).isStoppedBySelf)
        // Once the holder is cleared, the receiver finds no player and reports this in a toast.
        RadioPlayerManagerHolder.clear()
        MediaNotificationReceiver().onReceive(context, Intent(MediaNotificationReceiver.ACTION_NEXT))
        assertEquals("Error: player not initialized", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun autoSwitchGoesToNextFavouriteAfterInterval() {
        // Two favourites give auto-switch a next station; the settings go both to storage and to
        // the manager through updateSettings.
        rpm.addToFavorites(pop1)
        rpm.addToFavorites(pop3)
        rpm.storageManager.saveAutoSwitch(true)
        rpm.storageManager.saveAutoSwitchInterval(1)
        rpm.updateSettings(Settings(autoSwitchStations = true, autoSwitchInterval = 1))
        rpm.playStation(pop1)
        waitFor(condition = playing("pop-01"))
        waitFor { rpm.state.value.currentTrack.isNotEmpty() }
        // Once a track is known, the countdown to the next switch is running and is expected
        // between 1 and 60.
        assertTrue(rpm.autoSwitchManager.timeUntilNextSwitch.value!! in 1..60)
        // Steps of a second of virtual time let the interval run out; the switch to pop-03 must
        // reach the player's current media item as well as the state.
        waitFor(stepMs = 1000) { rpm.state.value.currentStation?.stationuuid == "pop-03" }
        assertEquals("pop-03", rpm.player?.currentMediaItem?.mediaId)
    }

    @Test
    fun blacklistedTrackSwitchesStation() {
        rpm.addToFavorites(pop1)
        rpm.addToFavorites(pop3)
        // The entry matches the artist of the track that pop-01 reports in the first test, so
        // playing pop-01 ends with the next favourite, pop-03, playing.
        rpm.blacklistManager.addToBlacklist("Lena Morgen")
        rpm.playStation(pop1)
        waitFor(condition = playing("pop-03"))
    }

    @Test
    fun httpsCheckFindsNoTlsAndSwitchPlaysTheNewUrl() {
        // The check runs on its own HttpsManager, apart from the player; the test expects it to
        // finish and find no HTTPS at the server's address.
        val https = HttpsManager(context)
        https.checkHttpsForStation(pop1.url!!, "pop-01")
        waitFor { https.checkState.value.isCompleted }
        assertEquals(false, https.checkState.value.isHttpsAvailable)

        // The new URL shows in resolvedUrl at once, before its playback starts.
        rpm.switchStationUrl(pop1, "$base/pop-03/stream")
        assertEquals("$base/pop-03/stream", rpm.state.value.resolvedUrl)
        waitFor { rpm.state.value.isPlaying }
    }

    @Test
    fun announcesTimeOnTheHourWhenOn() {
        // Turning announcing on creates a TextToSpeech; Robolectric's shadow does not call the
        // init listener itself, so the test calls it with SUCCESS.
        rpm.updateSettings(Settings(announceTime = true))
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        // Each loop moves virtual time a minute until something is spoken; the text must be two
        // digits, a colon and two digits.
        waitFor(stepMs = 60_000) { shadowOf(tts).lastSpokenText != null }
        assertTrue(shadowOf(tts).lastSpokenText.matches(Regex("\\d\\d:\\d\\d")))
    }

    @Test
    fun languageIsStoredAppliedAndResolved() {
        // With nothing stored the language is "system"; after "ru" is saved the same call returns
        // it, and applyLanguage sets the context's locale to it.
        assertEquals("system", LanguageManager.getCurrentLanguage(context))
        rpm.storageManager.saveSelectedLanguage("ru")
        val language = LanguageManager.getCurrentLanguage(context)
        LanguageManager.applyLanguage(context, language)
        assertEquals("ru", context.resources.configuration.locales[0].language)
        // The test expects "system" to resolve to "en" even though the context's locale has just
        // become ru.
        assertEquals("en", LanguageManager.getEffectiveLanguage(context, "system"))
    }

    @Test
    fun stationNameFixIsSentForReviewThenApproved() = kotlinx.coroutines.runBlocking {
        val renamed = mutableListOf<String>()
        // StationNameFixer is an object that outlives the test, so the listener is removed at the
        // end.
        val listener: (String, String) -> Unit = { uuid, name -> renamed += "$uuid=$name" }
        StationNameFixer.addListener(listener)
        assertFalse(StationNameFixer.isAdminDevice())
        // The latest toast tells the submit's outcome: "sent" for a new fix, "pending" while one
        // waits for review, "fixed" once it is approved.
        suspend fun submit() = submitStationFix(false, "pop-01", "Sunny FM", context, "ok", "err", "sent", "fixed", "pending", false)
        submit()
        assertEquals("sent", ShadowToast.getTextOfLatestToast())
        submit()
        assertEquals("pending", ShadowToast.getTextOfLatestToast())

        val admin = StationNameAdmin(context)
        // Approving the single pending review returns true and calls the listener once, with
        // uuid=name.
        assertTrue(admin.approveReview(admin.getPendingReviews().single().uuid))
        assertEquals(listOf("pop-01=Sunny FM"), renamed)
        // The fixed station keeps the server's name as originalName.
        val fixed = StationNameFixer.fixStationName(pop1)
        assertEquals("Sunny FM" to "Sunny Pop FM", fixed.name to fixed.originalName)
        submit()
        assertEquals("fixed", ShadowToast.getTextOfLatestToast())
        StationNameFixer.removeListener(listener)
    }
}
