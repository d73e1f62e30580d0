/*
 * Tests MainActivity's settings screen and the screens it opens by finding and clicking Compose
 * nodes under Robolectric, with StubServerRule serving station data and a temporary folder as the
 * storage root. openSettings accepts the privacy policy, launches the activity, waits for the
 * station list, optionally plays a station and opens settings. The click helpers take the first
 * node that matches a text or content description and has a click action. After each action,
 * waitFor idles the main looper 50 ms of virtual time per poll. The tests then check what
 * StorageManager saved, what the player or MainViewModel reports, or the latest toast.
 */
package com.raltaro.radio

import android.app.Application
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.core.view.WindowCompat
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

// The settings screen and the screens it opens, each reached from MainActivity as the app reaches it:
// the settings button on the main screen, then the settings entries.
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @get:Rule
    // Effects resume on the main looper, where the screens' toasts are shown, as in the app.
    val compose = createEmptyComposeRule(Dispatchers.Main)

    @get:Rule
    val stub = StubServerRule()

    /**
     * Its root becomes radio.storage.dir in setUp, which FirebaseStorage.getInstance reads on
     * every call, so each test's stored files go to its own folder.
     */
    @get:Rule
    val bucket = TemporaryFolder()

    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * Lazy, so it is built on first use rather than with the test instance.
     */
    private val storage by lazy { StorageManager(context) }
    /**
     * Matches nodes whose role is Switch; tests pick them by index in screen order.
     */
    private val isSwitch = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch)
    /**
     * Stays null when a test never launches the activity, as in the sync test, so tearDown skips
     * the activity steps.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    // The DataStore outlives a test: each test starts and leaves it empty.
    @Before
    fun setUp() = runBlocking {
        System.setProperty("radio.storage.dir", bucket.root.path)
        context.dataStore.edit { it.clear() }
        // JUnit needs @Before and @After methods to return nothing, so the block ends with Unit
        // rather than the result of edit.
        Unit
    }

    // The language setting changes the JVM's default locale: later tests start from this one.
    private val locale = java.util.Locale.getDefault()

    @After
    fun tearDown() = runBlocking {
        java.util.Locale.setDefault(locale)
        // The view model factory keeps the first test's application: the stations it cached there
        // (with this test's stand-in address) would reach the next class's tests.
        scenario?.runCatching { onActivity { ViewModelProvider(it)[MainViewModel::class.java].storageManager.context.cacheDir.deleteRecursively() } }
        scenario?.close()
        RadioPlayerManagerHolder.clear()
        context.dataStore.edit { it.clear() }
        Unit
    }

    private fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /**
     * Matches substrings; fetching the nodes gives an empty list rather than failing when nothing
     * matches, so this can serve as a condition inside waitFor.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /**
     * waitUntil polls for up to 60 s; each poll first runs 50 ms of virtual main-looper time so
     * coroutines and toasts posted there go ahead.
     */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(60_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        condition()
    }

    private fun waitForText(text: String) = waitFor { shown(text) }

    /**
     * Index 0 takes the first match and fails the test if none matches.
     */
    private fun click(text: String) = compose.onAllNodes(hasText(text) and hasClickAction())[0].performClick()

    /**
     * For icon buttons known only by their content description, such as Settings, Back and Add.
     */
    private fun tap(description: String) = compose.onAllNodes(hasContentDescription(description) and hasClickAction())[0].performClick()

    // The settings screen scrolls: its rows are brought into view first.
    private fun scrollClick(text: String) =
        compose.onAllNodes(hasText(text, substring = true) and hasClickAction())[0].performScrollTo().performClick()

    /** MainActivity past the privacy policy, on the main screen; [station] is tapped to play it first. */
    private fun openSettings(station: String? = null) {
        // Saved before launch so that the activity opens on the main screen, not on the policy.
        storage.savePrivacyPolicyAccepted(true)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // This station name appears once the list from the server is shown.
        waitForText("Sunny Pop FM")
        if (station != null) {
            compose.onAllNodes(hasText(station))[0].performClick()
            // Waits until the holder's player has that station as current.
            waitFor { RadioPlayerManagerHolder.getInstance()?.state?.value?.currentStation?.name == station }
        }
        tap("Settings")
        // "Theme" shows that the settings screen is open.
        waitForText("Theme")
    }

    private fun player() = RadioPlayerManagerHolder.getInstance()!!

    private fun lightStatusBar(): Boolean {
        var light = false
        // onActivity runs the block on the main thread before returning, so the local var carries
        // the result out.
        scenario!!.onActivity { light = WindowCompat.getInsetsController(it.window, it.window.decorView).isAppearanceLightStatusBars }
        return light
    }

    @Test
    fun settingsAreSavedAndApplied() {
        openSettings()
        // The status bar starts without the light appearance and gains it once Light is chosen.
        assertFalse(lightStatusBar())
        scrollClick("Light")
        waitFor { lightStatusBar() }
        // By the assertions that follow, the three switches turn on auto-start, auto-switch and
        // time announcing, and the interval becomes 60; the player's settings must then equal
        // Settings("light", true, true, 60, true, emptyList()).
        compose.onAllNodes(isSwitch)[0].performScrollTo().performClick()
        compose.onAllNodes(isSwitch)[1].performScrollTo().performClick()
        scrollClick("60 min")
        compose.onAllNodes(isSwitch)[2].performScrollTo().performClick()
        compose.waitForIdle()
        assertEquals("light", storage.getThemeMode())
        assertTrue(storage.isAutoStart() && storage.isAutoSwitch() && storage.isAnnounceTime())
        assertEquals(60, storage.getAutoSwitchInterval())
        assertEquals(Settings("light", true, true, 60, true, emptyList()), player().state.value.settings)
        // Choosing Русский saves "ru", which LanguageManager then reads back.
        scrollClick("Русский")
        compose.waitForIdle()
        assertEquals("ru", storage.getSelectedLanguage())
        assertEquals("ru", LanguageManager.getCurrentLanguage(context))
    }

    @Test
    fun fixingAStationNameRefusesAnEmptyNameAndQueuesTheFixForReview() {
        openSettings("Sunny Pop FM")
        val field = compose.onNode(hasSetTextAction())
        // With the field empty the fix is refused with a toast; " New FM " is queued trimmed to
        // "New FM" for pop-01, the station played in openSettings, and a third click finds a
        // review already pending.
        field.performScrollTo().performTextClearance()
        scrollClick("Fix station name")
        assertEquals("Enter a station name", toast())
        field.performTextInput(" New FM ")
        scrollClick("Fix station name")
        waitFor { toast() == "The fix has been sent to the administrator for review" }
        assertEquals(listOf("pop-01" to "New FM"), StationNameAdmin(context).getPendingReviews().map { it.uuid to it.suggestedName })
        scrollClick("Fix station name")
        waitFor { toast() == "A fix request is already waiting for review" }
    }

    @Test
    fun fixedStationsListTheFixesAndRefresh() {
        openSettings()
        scrollClick("Fixed stations")
        // This screen's texts are matched in Russian, while the other settings texts are matched
        // in English.
        waitForText("Исправленных станций нет")
        // A fix added behind the screen shows only after the refresh, whose toast counts one fix.
        StationNameFixer.addFix("uuid-1", "Fixed FM")
        tap("Обновить")
        waitFor { toast() == "✅ Обновлено: 1 исправлений" }
        waitForText("Fixed FM")
    }

    @Test
    fun cacheStatisticsAndClearingTheCaches() {
        openSettings()
        // Both folders are created while settings is open; clearing counts both and removes them.
        File(context.cacheDir, "image_cache").mkdirs()
        File(context.cacheDir, "coil_disk").mkdirs()
        scrollClick("Clear image cache")
        assertEquals("Image cache cleared (2 folders)", toast())
        assertFalse(File(context.cacheDir, "coil_disk").exists())
        // Nothing left to clear.
        scrollClick("Clear image cache")
        assertEquals("Image cache cleared (0 folders)", toast())

        // Once the statistics screen shows totalStations, the firebase_cache folder exists; Clear
        // cache empties it but keeps the folder.
        scrollClick("Cache statistics")
        waitForText("totalStations: ")
        assertTrue(File(context.cacheDir, "firebase_cache").exists())
        scrollClick("Clear cache")
        waitFor { toast() == "Cache cleared" }
        assertEquals(0, File(context.cacheDir, "firebase_cache").list()!!.size)
    }

    @Test
    fun blacklistEditsOutliveClosingSettingsAndPausing() {
        openSettings()
        scrollClick("Blacklist: 0")
        waitForText("The blacklist is empty")
        val manager = player().blacklistManager
        // The Add icon opens a dialog whose text field is the last one on screen; its Add button
        // confirms, and the test waits until the manager holds the track.
        listOf("Bad Song", "Other Tune").forEach { track ->
            tap("Add")
            compose.onAllNodes(hasSetTextAction()).onLast().performTextInput(track)
            click("Add")
            waitFor { track in manager.getBlacklist() }
        }
        // With the dialogs closed only one text field remains, the filter; "other" hides Bad Song.
        compose.onNode(hasSetTextAction()).performTextInput("other")
        waitFor { !shown("Bad Song") }
        // Tapping a row offers Remove, which leaves only Bad Song and confirms the removal in a
        // toast.
        compose.onAllNodes(hasText("Other Tune"))[0].performClick()
        click("Remove")
        waitFor { manager.getBlacklist() == listOf("Bad Song") }
        assertEquals("Removed: Other Tune", toast())
        // Back to the main screen, then settings shows the new count and closes; pausing saves the settings.
        tap("Back")
        tap("Settings")
        waitForText("Blacklist: 1")
        tap("Back")
        // Moving to CREATED takes the activity through pause, after which the blacklist must be in
        // storage.
        scenario!!.moveToState(Lifecycle.State.CREATED)
        assertEquals(listOf("Bad Song"), storage.getBlacklist())

        // Back in RESUMED, Clear all asks for confirmation and Clear empties the stored list.
        scenario!!.moveToState(Lifecycle.State.RESUMED)
        tap("Settings")
        scrollClick("Blacklist: 1")
        tap("Clear all")
        click("Clear")
        waitFor { storage.getBlacklist().isEmpty() }
        assertEquals("Blacklist cleared", toast())
    }

    @Test
    fun genreEditorEnablesReordersAndResetsGenres() {
        openSettings()
        var model: MainViewModel? = null
        scenario!!.onActivity { model = ViewModelProvider(it)[MainViewModel::class.java] }
        scrollClick("Sort genres")
        waitForText("Done")
        // Rows: US (no checkbox), News, Sport, Pop, Hits, Rock, then the disabled Classical...
        compose.onAllNodes(isToggleable())[0].performClick()
        compose.onAllNodes(isToggleable())[5].performClick()
        click("Done")
        waitFor { "News" !in model!!.getActiveGenres() && "Classical" in model!!.getActiveGenres() }

        // A long press then a drag of one row up moves Hits before Pop.
        tap("Settings")
        scrollClick("Sort genres")
        waitForText("Done")
        // rowHeight is the distance between the tops of Pop and Hits, the row below it; after a
        // second of virtual time for the long press, two moves of half that carry Hits up one row.
        val top = { text: String -> compose.onNode(hasText(text)).fetchSemanticsNode().boundsInRoot.top }
        val rowHeight = top("Hits") - top("Pop")
        val hits = compose.onNode(hasText("Hits"))
        hits.performTouchInput { down(center) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        hits.performTouchInput {
            moveBy(Offset(0f, -rowHeight / 2))
            moveBy(Offset(0f, -rowHeight / 2))
            up()
        }
        click("Done")
        // Hits must be present and before Pop in the saved order.
        waitFor { model!!.getGenreOrder().let { it.indexOf("Hits") in 0 until it.indexOf("Pop") } }

        tap("Settings")
        scrollClick("Sort genres")
        // Reset closes the editor and restores defaultGenreList as both the active genres and the
        // order.
        click("Reset")
        waitFor { model!!.getActiveGenres() == defaultGenreList && !shown("Done") }
        assertEquals(defaultGenreList, model!!.getGenreOrder())
    }

    @Test
    fun privacyPolicyOpensFromSettingsReadOnlyOnceAccepted() {
        openSettings()
        scrollClick("Privacy policy")
        waitForText("Close")
        // With the policy already accepted it opens without an Accept button, and Close returns to
        // settings.
        assertTrue(compose.onAllNodes(hasText("Accept")).fetchSemanticsNodes().isEmpty())
        click("Close")
        waitForText("Theme")
    }

    @Test
    fun fullSyncFillsTheBucketAndListsItsFiles() = runBlocking {
        // The states the sync dialog would hold are passed in, so runFullSync is called directly
        // and its outcome is read from them.
        val files = mutableStateOf(FirebaseStorageManager.FirebaseFileList(emptyList(), emptyList()))
        val progress = mutableStateOf("")
        val percent = mutableStateOf(0)
        val status = mutableStateOf(SyncStatus.LOADING)
        val dialog = mutableStateOf(true)
        val syncing = mutableStateOf(true)
        runFullSync(FirebaseStorageManager(context), MainViewModel(context), context, progress, percent, status, files, dialog, syncing)
        // A finished sync leaves SUCCESS at 100 percent, only genres_list.json listed from the
        // bucket, and both the dialog and syncing flags false.
        assertEquals(SyncStatus.SUCCESS, status.value)
        assertEquals(100, percent.value)
        assertEquals(listOf("genres_list.json"), files.value.files.map { it.name })
        assertFalse(dialog.value || syncing.value)
    }
}
