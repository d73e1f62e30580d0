package com.raltaro.radio

import android.app.Application
import android.content.res.Configuration
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.click
import androidx.compose.ui.geometry.Offset
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainAndPlayerScreensTest {
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** Runs the main looper (the player and the screens) until the condition holds. */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            compose.waitForIdle()
            Thread.sleep(10)
        }
    }

    private fun waitForText(text: String) =
        waitFor { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @After
    fun tearDown() {
        RadioPlayerManagerHolder.getInstance()?.release()
        RadioPlayerManagerHolder.clear()
    }

    /** Hosts the main screen, or the player once it is opened, as the app's router does. */
    private fun startScreens(): RadioPlayerManager {
        // Settings and caches stay for the whole run: no blacklisted track, no auto-switch, no
        // station cached with an earlier test's server address
        app.cacheDir.deleteRecursively()
        StorageManager(app).apply {
            clearAllCache(); clearGenresCache(); saveBlacklist(emptyList()); saveAutoSwitch(false)
            saveActiveGenres(emptyList()); saveGenreOrder(emptyList()); saveRecentStations(emptyList())
        }
        RadioPlayerManagerHolder.initialize(app)
        val rpm = RadioPlayerManagerHolder.getOrCreateInstance()!!
        rpm.removeFromFavorites("pop-01")
        val model = MainViewModel(app)
        val https = HttpsManager(app)
        compose.setContent {
            val state by rpm.state.collectAsState()
            val landscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
            when {
                state.showPlayerScreen && state.currentStation != null -> PlayerScreen(rpm, {}, model, httpsManager = https)
                landscape && state.currentStation != null -> MainScreenLandscape(rpm, {}, model, httpsManager = https)
                else -> MainScreenContent(rpm, {}, model, httpsManager = https)
            }
        }
        return rpm
    }

    @Test
    fun tapStationOpenPlayerWithTrackFavouriteItAndOpenTrackDetails() {
        val rpm = startScreens()

        // The genres come with their stations; tapping a card plays it and the bar opens the player
        waitForText("Sunny Pop FM")
        compose.onAllNodesWithText("Sunny Pop FM")[0].performClick()
        waitFor { rpm.state.value.currentStation?.stationuuid == "pop-01" && rpm.state.value.currentTrack.isNotEmpty() }
        // The bar's row (away from its buttons) opens the player
        compose.onAllNodesWithText("Lena Morgen - Lichter")[0].performTouchInput { click(centerLeft + Offset(20f, 0f)) }
        waitForText(app.getString(R.string.you_are_listening).uppercase())
        assertEquals("pop-01", rpm.state.value.currentStation?.stationuuid)
        waitForText("Lena Morgen - Lichter")

        compose.onAllNodesWithContentDescription(app.getString(R.string.add_to_favorites))[0].performClick()
        waitFor { rpm.state.value.favorites.any { it.stationuuid == "pop-01" } }

        // Tapping the station's icon loads the stream details
        compose.onAllNodesWithContentDescription("Sunny Pop FM")[0].performClick()
        waitForText(app.getString(R.string.stream_status_online))
        assertTrue(compose.onAllNodesWithText("Lena Morgen - Lichter").fetchSemanticsNodes().isNotEmpty())
    }

    @Test
    @Config(qualifiers = "w800dp-h480dp-land")
    fun landscapeShowsListsPanelAndMiniPlayerThenTheTwoColumnPlayer() {
        val rpm = startScreens()
        waitForText("Sunny Pop FM")
        compose.onAllNodesWithText("Sunny Pop FM")[0].performClick()
        waitFor { rpm.state.value.currentStation?.stationuuid == "pop-01" && rpm.state.value.currentTrack.isNotEmpty() }
        // Right column: favourites and history panel, the mini player with the station's tracks
        waitForText(app.getString(R.string.recent))
        waitForText(app.getString(R.string.favorites_empty))
        compose.onAllNodesWithText("Lena Morgen - Lichter")[0].performTouchInput { click(centerLeft + Offset(20f, 0f)) }
        waitForText(app.getString(R.string.you_are_listening).uppercase())
        waitForText(app.getString(R.string.recent))
    }
}
