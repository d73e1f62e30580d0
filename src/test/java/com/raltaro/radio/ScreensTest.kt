package com.raltaro.radio

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.datastore.preferences.core.edit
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

// The screens as MainActivity's router opens them, each with the arguments MainActivity passes.
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @get:Rule
    // Effects resume on the main looper, where the screens' toasts are shown.
    val compose = createAndroidComposeRule<ComponentActivity>(Dispatchers.Main)

    @get:Rule
    val stub = StubServerRule()

    @get:Rule
    val bucket = TemporaryFolder()

    private val context: Application = ApplicationProvider.getApplicationContext()
    private val storage by lazy { StorageManager(context) }
    private val isSwitch = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch)
    private var player: RadioPlayerManager? = null

    // The DataStore outlives a test: each test starts and leaves it empty.
    @Before
    fun setUp() = runBlocking {
        System.setProperty("radio.storage.dir", bucket.root.path)
        context.dataStore.edit { it.clear() }
        Unit
    }

    @After
    fun tearDown() = runBlocking {
        player?.release()
        RadioPlayerManagerHolder.clear()
        context.dataStore.edit { it.clear() }
        Unit
    }

    private fun player(): RadioPlayerManager {
        RadioPlayerManagerHolder.initialize(context)
        return RadioPlayerManagerHolder.getOrCreateInstance()!!.also { player = it }
    }

    private fun toast(): String? = ShadowToast.getTextOfLatestToast()

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000) { idle(); condition() }

    private fun click(text: String) = compose.onAllNodes(hasText(text) and hasClickAction())[0].performClick()

    // The settings screen scrolls: its rows are brought into view first.
    private fun scrollClick(text: String) = compose.onAllNodes(hasText(text) and hasClickAction())[0].performScrollTo().performClick()

    // SettingsScreen with MainActivity's 29 arguments; the callbacks a test needs are passed in.
    @Composable
    private fun SettingsUnderTest(
        settings: SettingsState = SettingsState(),
        onSettingsChange: (SettingsState) -> Unit = {},
        onOpenPrivacy: () -> Unit = {},
        uuid: String = "",
        onFix: (String, String) -> Unit = { _, _ -> },
        onLanguageChange: (String) -> Unit = {}
    ) = SettingsScreen(
        {}, settings, onSettingsChange, false, false, {}, {}, onOpenPrivacy, "Old FM", "Old FM", uuid, onFix,
        {}, {}, {}, {}, onLanguageChange, {}, {}, "", 0, false, settings.blacklistTracks, {}, null, false, {}, {},
        remember { HttpsManager(context) }
    )

    @Test
    fun settingsAreSavedAndAppliedToThePlayer() {
        val rpm = player()
        compose.setContent {
            var current by remember { mutableStateOf(SettingsState()) }
            // What MainActivity does with a change: saveSettingsState, then updateSettings; and changeLanguage.
            SettingsUnderTest(current, { s ->
                current = s
                storage.saveThemeMode(s.themeMode)
                storage.saveAutoStart(s.autoStartStation)
                storage.saveAutoSwitch(s.autoSwitchStations)
                storage.saveAutoSwitchInterval(s.autoSwitchInterval)
                storage.saveAnnounceTime(s.announceTime)
                rpm.updateSettings(Settings(s.themeMode, s.autoStartStation, s.autoSwitchStations, s.autoSwitchInterval, s.announceTime, s.blacklistTracks))
            }, onLanguageChange = { storage.saveSelectedLanguage(it) })
        }
        scrollClick("Dark")
        compose.onAllNodes(isSwitch)[0].performScrollTo().performClick()
        compose.onAllNodes(isSwitch)[1].performScrollTo().performClick()
        scrollClick("60 min")
        compose.onAllNodes(isSwitch)[2].performScrollTo().performClick()
        scrollClick("Русский")
        compose.waitForIdle()
        assertEquals("dark", storage.getThemeMode())
        assertTrue(storage.isAutoStart() && storage.isAutoSwitch() && storage.isAnnounceTime())
        assertEquals(60, storage.getAutoSwitchInterval())
        assertEquals(Settings("dark", true, true, 60, true, emptyList()), rpm.state.value.settings)
        assertEquals("ru", LanguageManager.getCurrentLanguage(context))
    }

    @Test
    fun fixingAStationNameRefusesAnEmptyName() {
        val fixes = mutableListOf<Pair<String, String>>()
        compose.setContent { SettingsUnderTest(uuid = "uuid-1", onFix = { uuid, name -> fixes += uuid to name }) }
        val field = compose.onNode(hasSetTextAction())
        field.performScrollTo().performTextClearance()
        scrollClick("Fix station name")
        assertEquals("Enter a station name", toast())
        assertTrue(fixes.isEmpty())
        field.performTextInput(" New FM ")
        scrollClick("Fix station name")
        assertEquals(listOf("uuid-1" to "New FM"), fixes)
    }

    @Test
    fun cacheStatisticsAndClearingTheCaches() {
        File(context.cacheDir, "image_cache").mkdirs()
        File(context.cacheDir, "coil_disk").mkdirs()
        compose.setContent { SettingsUnderTest() }
        scrollClick("Clear image cache")
        assertEquals("Image cache cleared (2 folders)", toast())
        assertFalse(File(context.cacheDir, "coil_disk").exists())
        // Nothing left to clear.
        scrollClick("Clear image cache")
        assertEquals("Image cache cleared (0 folders)", toast())

        scrollClick("Cache statistics")
        waitFor { compose.onAllNodesWithText("totalStations: 0").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(File(context.cacheDir, "firebase_cache").exists())
        scrollClick("Clear cache")
        waitFor { toast() == "Cache cleared" }
        assertFalse(File(context.cacheDir, "firebase_cache").exists())
    }

    @Test
    fun blacklistScreenAddsSearchesRemovesAndClears() {
        val manager = player().blacklistManager
        compose.setContent { BlacklistScreen(radioPlayerManager = player!!, onBack = {}) }
        compose.onNodeWithText("The blacklist is empty").assertExists()
        listOf("Bad Song", "Other Tune").forEach { track ->
            compose.onNodeWithContentDescription("Add").performClick()
            compose.onAllNodes(hasSetTextAction()).onLast().performTextInput(track)
            click("Add")
            waitFor { track in manager.getBlacklist() }
        }
        compose.onNode(hasSetTextAction()).performTextInput("other")
        compose.onNodeWithText("Bad Song").assertDoesNotExist()
        compose.onNodeWithText("Other Tune").performClick()
        click("Remove")
        waitFor { manager.getBlacklist() == listOf("Bad Song") }
        assertEquals("Removed: Other Tune", toast())

        compose.onNodeWithContentDescription("Clear all").performClick()
        click("Clear")
        waitFor { manager.getBlacklist().isEmpty() }
        assertEquals(emptyList<String>(), storage.getBlacklist())
        assertEquals("Blacklist cleared", toast())
    }

    @Test
    fun genreEditorEnablesReordersAndSavesGenres() {
        var saved: List<String>? = null
        var reset = false
        compose.setContent {
            GenreEditScreen(
                listOf(GenreStations("DE")), listOf("Pop", "Rock", "Jazz"), listOf("Pop", "Rock"), listOf("Rock", "Pop"),
                { saved = it }, { reset = true }, {}, false
            )
        }
        compose.onNodeWithText("📍 DE").assertExists()
        // Rows: DE (no checkbox), Rock, Pop, Jazz.
        compose.onAllNodes(isToggleable())[2].performClick()
        compose.onAllNodes(isToggleable())[0].performClick()
        click("Done")
        assertEquals(listOf("Pop", "Jazz"), saved)

        // A long press then a drag of one row up moves Jazz before Pop.
        val top = { text: String -> compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top }
        val rowHeight = top("Jazz") - top("Pop")
        val jazz = compose.onNodeWithText("Jazz")
        jazz.performTouchInput { down(center) }
        idle(1000)
        jazz.performTouchInput {
            moveBy(Offset(0f, -rowHeight / 2))
            moveBy(Offset(0f, -rowHeight / 2))
            up()
        }
        idle()
        click("Done")
        assertEquals(listOf("Jazz", "Pop"), saved)
        click("Reset")
        assertTrue(reset)
    }

    @Test
    fun fixedStationsListTheFixesAndRefresh() {
        compose.setContent { FixedStationsScreen(onBack = {}) }
        compose.onNodeWithText("Исправленных станций нет").assertExists()
        StationNameFixer.addFix("uuid-1", "Fixed FM")
        compose.onNodeWithContentDescription("Обновить").performClick()
        waitFor { toast() == "✅ Обновлено: 1 исправлений" }
        compose.onNodeWithText("Fixed FM").assertExists()
    }

    @Test
    fun adminPanelAndUserFixesDenyADeviceThatIsNotAdmin() {
        val viewModel = MainViewModel(context)
        var userFixes by mutableStateOf(false)
        compose.setContent { if (userFixes) UserFixesScreen(onBack = {}) else AdminPanelScreen(onBack = {}, viewModel = viewModel) }
        compose.onNodeWithText("Доступ запрещен").assertExists()
        compose.onNodeWithText("Обновить список").assertDoesNotExist()
        userFixes = true
        waitFor { compose.onAllNodesWithText("Доступ запрещён").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun fullSyncFillsTheBucketAndListsItsFiles() = runBlocking {
        val files = mutableStateOf(FirebaseStorageManager.FirebaseFileList(emptyList(), emptyList()))
        val progress = mutableStateOf("")
        val percent = mutableStateOf(0)
        val status = mutableStateOf(SyncStatus.LOADING)
        val dialog = mutableStateOf(true)
        val syncing = mutableStateOf(true)
        runFullSync(FirebaseStorageManager(context), MainViewModel(context), context, progress, percent, status, files, dialog, syncing)
        assertEquals(SyncStatus.SUCCESS, status.value)
        assertEquals(100, percent.value)
        assertEquals(listOf("genres_list.json"), files.value.files.map { it.name })
        assertFalse(dialog.value || syncing.value)
    }

    @Test
    fun privacyPolicyOpensFromSettingsReadOnlyOnceAccepted() {
        storage.savePrivacyPolicyAccepted(true)
        var showPolicy by mutableStateOf(false)
        compose.setContent {
            if (showPolicy) {
                PrivacyPolicyScreen(
                    onBack = { showPolicy = false }, useDefaultLabels = false, isDialog = false,
                    isAccepted = storage.isPrivacyPolicyAccepted(), onAccept = {}
                )
            } else {
                SettingsUnderTest(onOpenPrivacy = { showPolicy = true })
            }
        }
        scrollClick("Privacy policy")
        compose.onNodeWithText("Accept").assertDoesNotExist()
        click("Close")
        compose.onNodeWithText("Fix station name").assertExists()
    }
}
