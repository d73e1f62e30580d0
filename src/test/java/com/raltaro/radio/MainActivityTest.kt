package com.raltaro.radio

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Settings
import android.widget.Toast
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.raltaro.radio.data.RadioStation
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import javax.net.ssl.HttpsURLConnection

// MainActivity as the app starts, on the stand-in servers.
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    // One stand-in for the class: the app keeps station addresses in memory from one test to the next.
    companion object {
        @ClassRule @JvmField
        val stub = StubServerRule()
    }

    private val context: Application = ApplicationProvider.getApplicationContext()

    private var viewModel: MainViewModel? = null

    // The stores and caches outlive a test: none may keep stations with an earlier stand-in's address
    // or an earlier test's pages or groups. The view model can hold an earlier test's application: its cache goes too.
    @After
    fun clearStore() = runBlocking {
        context.dataStore.edit { it.clear() }
        context.cacheDir.deleteRecursively()
        viewModel?.storageManager?.context?.cacheDir?.deleteRecursively()
        Unit
    }

    /** Every text on the screen, in tree order: what the screen shows. */
    private fun screenText(): List<String> {
        val out = mutableListOf<String>()
        fun walk(node: androidx.compose.ui.semantics.SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.children.forEach(::walk)
        }
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        return out
    }

    /** Runs the main looper (its clock too: the app's delays) until the condition holds. */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 90_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out; SCREEN " + screenText().joinToString(" | "))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            compose.waitForIdle()
            Thread.sleep(10)
        }
    }

    private fun shown(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    private fun waitForText(text: String) = waitFor { shown(text) }
    private fun string(id: Int) = context.getString(id)
    private fun tapDescribed(description: Int) = compose.onAllNodes(hasContentDescription(string(description)))[0].performClick()

    /** Robolectric's network lacks the internet capability: the app would take itself for offline. */
    private fun online() {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /** Starts the app with the privacy policy already accepted. */
    private fun start(): ActivityScenario<MainActivity> {
        StorageManager(context).savePrivacyPolicyAccepted(true)
        online()
        return ActivityScenario.launch(MainActivity::class.java).also { scenario ->
            waitForText("Sunny Pop FM")
            // The start-up load shows all genres again when it ends: the test acts after that.
            scenario.onActivity { viewModel = ViewModelProvider(it)[MainViewModel::class.java] }
            waitFor { !viewModel!!.isLoading.value }
        }
    }

    /** Taps a station card, then the player bar (away from its buttons) with the station's track. */
    private fun openPlayer() {
        compose.onAllNodes(hasText("Sunny Pop FM"))[0].performClick()
        waitForText("Lena Morgen - Lichter")
        compose.onAllNodes(hasText("Lena Morgen - Lichter"))[0].performTouchInput { click(centerLeft + Offset(20f, 0f)) }
        waitForText(listening)
    }

    // The player's top bar shows its title upper-cased.
    private val listening get() = string(R.string.you_are_listening).uppercase()

    private fun player() = RadioPlayerManagerHolder.getInstance()!!.state.value

    @Test
    fun acceptingThePrivacyPolicyShowsTheGenresWithTheirStations() {
        ActivityScenario.launch(MainActivity::class.java).use {
            waitForText("Accept")
            // Accept is enabled once the policy is scrolled to its end.
            val scrollables = compose.onAllNodes(hasScrollAction())
            repeat(scrollables.fetchSemanticsNodes().size) { i ->
                scrollables[i].performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, 100_000f) }
            }
            compose.onAllNodes(hasText("Accept") and hasClickAction())[0].performClick()
            waitForText("Sunny Pop FM")
            val shown = screenText()
            println("SCREEN " + shown.joinToString(" | "))
            assertTrue(shown.any { it.contains("Pop") })
            assertTrue(StorageManager(context).isPrivacyPolicyAccepted())
        }
    }

    @Test
    fun aGenreFilterShowsTheGenresStationsByCountry() {
        start().use {
            // The filter lists Pop's stations by country: GB's two, not shown among the genres' first ones.
            compose.onAllNodes(hasText("Pop") and hasClickAction())[0].performClick()
            waitFor { shown("Manchester Pop") && shown("2 stations") }
        }
    }

    @Test
    fun aCountryFilterShowsTheCountrysStations() {
        start().use {
            // The country's genres as groups: US's twelve Pop stations, not the twenty of all countries.
            compose.onAllNodes(hasText("US") and hasClickAction())[0].performClick()
            waitFor { shown("US Top 40") && shown("12 stations") }
        }
    }

    @Test
    fun tappingAStationOpensThePlayerPlayingItWithItsTrack() {
        start().use {
            openPlayer()
            assertTrue(player().currentStation?.stationuuid == "pop-01" && shown("Sunny Pop FM") && shown("Lena Morgen - Lichter"))
        }
    }

    @Test
    fun favouritingThePlayingStation() {
        start().use {
            openPlayer()
            tapDescribed(R.string.add_to_favorites)
            waitFor { player().favorites.any { it.stationuuid == "pop-01" } }
        }
    }

    @Test
    fun trackDetailsShowTheStreamOnlineWithItsTrack() {
        start().use {
            openPlayer()
            // Tapping the station's icon loads the stream details
            compose.onAllNodes(hasContentDescription("Sunny Pop FM"))[0].performClick()
            waitForText(string(R.string.stream_status_online))
            assertTrue(shown("Lena Morgen - Lichter"))
        }
    }

    @Test
    fun withoutHttpsOnTheStreamsHostThePlayerOffersNoSwitch() {
        // The stand-in's certificate is self-signed, not trusted: the check ends with the muted HTTP icon
        // and the prompt stays closed.
        start().use {
            openPlayer()
            waitFor { compose.onAllNodes(hasContentDescription("HTTP")).fetchSemanticsNodes().isNotEmpty() }
            assertTrue(!shown(string(R.string.https_switch_text)))
        }
    }

    @Test
    fun withHttpsOnTheStreamsHostThePlayerOffersTheSwitchThatPlaysHttps() {
        // The stand-in's certificate trusted for this test only: a station with a valid certificate.
        val previous = HttpsURLConnection.getDefaultSSLSocketFactory()
        HttpsURLConnection.setDefaultSSLSocketFactory(stub.server.tls.socketFactory)
        try {
            start().use {
                openPlayer()
                waitForText(string(R.string.https_switch_text))
                // One dialog, not two stacked.
                assertEquals(1, compose.onAllNodes(hasText(string(R.string.https_switch_text))).fetchSemanticsNodes().size)
                compose.onAllNodes(hasText(string(R.string.https_switch_confirm)) and hasClickAction())[0].performClick()
                waitFor { player().currentStation?.url == stub.server.baseUrl.replace("http:", "https:") + "/pop-01/stream" }
            }
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(previous)
        }
    }

    @Test
    fun backFromThePlayerShowsTheMainScreen() {
        start().use {
            openPlayer()
            tapDescribed(R.string.settings_back)
            waitFor { !shown(listening) && shown("20 stations") }
        }
    }

    @Test
    fun theStationAndThePlayerScreenComeBackOnTheNextStart() {
        start().use { openPlayer() }
        ActivityScenario.launch(MainActivity::class.java).use {
            waitForText(listening)
            waitFor { player().currentStation?.stationuuid == "pop-01" && shown("Sunny Pop FM") }
        }
    }

    @Test
    fun aGenreRowsLoadMoreBringsItsNextPage() {
        start().use {
            // Pop's first page holds 20 stations; the control at the end of its row brings the 21st
            // (or the row does so itself once scrolled to its end, which shows the control loading).
            // The row polls its end on Compose's clock: the clock moves by the test's steps alone, so
            // idling never runs that loop on and on.
            compose.mainClock.autoAdvance = false
            val rows = compose.onAllNodes(hasScrollToKeyAction() and hasAnyDescendant(hasText("US Top 40")))
            rows[rows.fetchSemanticsNodes().size - 1].performScrollToKey("load_more_Pop_1")
            compose.mainClock.advanceTimeByFrame()
            val control = compose.onAllNodes(hasText(string(R.string.load_more)) and hasClickAction())
            if (control.fetchSemanticsNodes().isNotEmpty()) control[0].performClick()
            waitFor { compose.mainClock.advanceTimeBy(50); shown("Pop Mix Lyon") }
        }
    }

    @Test
    @Config(qualifiers = "w800dp-h480dp-land")
    fun landscapeShowsTheListsPanelBesideTheGenresThenTheTwoColumnPlayer() {
        start().use {
            compose.onAllNodes(hasText("Sunny Pop FM"))[0].performClick()
            // Right column: favourites and history panel, the mini player with the station's track
            waitFor { shown(string(R.string.recent)) && shown(string(R.string.favorites_empty)) && shown("Lena Morgen - Lichter") }
            compose.onAllNodes(hasText("Lena Morgen - Lichter"))[0].performTouchInput { click(centerLeft + Offset(20f, 0f)) }
            waitForText(listening)
            waitForText(string(R.string.recent))
        }
    }

    @Test
    fun theSubGenreHeaderSwitchesTheCountrysModes() {
        start().use {
            compose.onAllNodes(hasText("US") and hasClickAction())[0].performClick()
            waitFor { shown("US Top 40") && shown("Classic Rock Radio") }
            fun mode(label: Int) = compose.onAllNodes(hasText(string(label)) and hasClickAction())[0].performClick()
            // No favourite sub-genre yet: the favourites mode shows no group.
            mode(R.string.subgenre_mode_favorites)
            waitFor { !shown("US Top 40") && !shown("Classic Rock Radio") }
            mode(R.string.subgenre_mode_subgenres)
            waitFor { shown("US Top 40") && shown("Classic Rock Radio") }
            // Starring the first group: the favourites mode shows it alone.
            compose.onAllNodes(hasContentDescription(string(R.string.subgenres_add_favorite)))[0].performClick()
            mode(R.string.subgenre_mode_favorites)
            val firstStations = mapOf("Jazz" to "Smooth Jazz Lounge", "Pop" to "US Top 40", "Rock" to "Classic Rock Radio")
            val starred = firstStations.getValue(viewModel!!.favoriteSubGenres.value.single())
            waitFor { shown(starred) && firstStations.values.count { shown(it) } == 1 }
        }
    }

    // Admin devices: this device's ANDROID_ID listed in radio.admin.devices, and a bucket of the test's own.
    @get:Rule
    val bucket = TemporaryFolder()
    private val storageDir: String = System.getProperty("radio.storage.dir")

    @After
    fun notAdmin() {
        System.clearProperty("radio.admin.devices")
        System.setProperty("radio.storage.dir", storageDir)
    }

    private fun admin() {
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "admin-device")
        System.setProperty("radio.admin.devices", "other-device,admin-device")
        System.setProperty("radio.storage.dir", bucket.root.path)
    }

    private fun bucketFile(name: String) = File(bucket.root, "firebase-storage/radio_stations/$name")

    // The settings scroll: an entry is brought into view first (a dialog's button needs no scroll).
    private fun tapText(text: String, scroll: Boolean = true) =
        compose.onAllNodes(hasText(text) and hasClickAction())[0].apply { if (scroll) performScrollTo() }.performClick()

    @Test
    fun anAdminsSettingsShowTheAdminEntriesSyncTheBucketAndGuestModeTurnsTheLabelsRussian() {
        admin()
        start().use {
            tapDescribed(R.string.settings)
            waitForText(string(R.string.user_fixes))
            assertTrue(shown(string(R.string.admin_panel)) && shown(string(R.string.settings_guest_mode)))
            tapText(string(R.string.settings_sync_start))
            waitFor { shown("ЗАВЕРШЕНА") && bucketFile("genres_list.json").exists() }
            // The guest mode switch is the settings' last.
            compose.onAllNodes(isToggleable()).onLast().performScrollTo().performClick()
            waitFor { shown("Гостевой режим") && shown("Настройки") }
        }
    }

    @Test
    @Config(shadows = [AnyThreadToast::class])
    fun theAdminPanelListsTheBucketsFilesOpensOneAndDeletesOne() {
        admin()
        bucketFile("genres_list.json").apply { parentFile!!.mkdirs() }.writeText("[\"Pop\",\"Rock\"]")
        bucketFile("all_stations.json").writeText("[]")
        start().use {
            tapDescribed(R.string.settings)
            tapText(string(R.string.admin_panel))
            waitFor { shown("all_stations.json") && shown("genres_list.json") }
            // The files in name order: genres_list.json second.
            compose.onAllNodes(hasContentDescription("Просмотр"))[1].performClick()
            waitForText("[\"Pop\",\"Rock\"]")
            tapText("Закрыть", scroll = false)
            compose.onAllNodes(hasContentDescription("Удалить"))[0].performClick()
            tapText("Удалить", scroll = false)
            waitFor { !bucketFile("all_stations.json").exists() && !shown("all_stations.json") }
        }
    }

    @Test
    fun aFixWaitingForReviewIsApprovedInUserFixesAndTheMainListShowsTheNewName() {
        // Not yet an admin: the fix from the settings' fix field waits for review.
        start().use {
            compose.onAllNodes(hasText("Sunny Pop FM"))[0].performClick()
            waitFor { player().currentStation?.stationuuid == "pop-01" }
            tapDescribed(R.string.settings)
            compose.onNode(hasSetTextAction()).performScrollTo().performTextClearance()
            compose.onNode(hasSetTextAction()).performTextInput("Sunny Gold FM")
            tapText(string(R.string.fix_station_name))
            waitFor { StationNameAdmin(context).getPendingReviews().any { it.suggestedName == "Sunny Gold FM" } }
        }
        admin()
        start().use {
            tapDescribed(R.string.settings)
            tapText(string(R.string.user_fixes))
            waitForText("Sunny Gold FM")
            tapText("Одобрить")
            waitForText("Нет ожидающих проверок")
            compose.onAllNodes(hasContentDescription("Назад"))[0].performClick()
            tapDescribed(R.string.settings_back)
            waitFor { compose.onAllNodes(hasScrollToKeyAction() and hasAnyDescendant(hasText("Sunny Gold FM"))).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    // Settings shows the admin entries to a device listed at the start; the screens check the list again
    // as they open, and a device dropped from it since is denied.
    @Test
    fun adminPanelAndUserFixesDenyADeviceThatIsNotAdmin() {
        admin()
        start().use {
            tapDescribed(R.string.settings)
            waitForText(string(R.string.admin_panel))
            System.setProperty("radio.admin.devices", "other-device")
            tapText(string(R.string.admin_panel))
            waitForText("Доступ запрещен")
            assertTrue(!shown("Обновить список"))
            compose.onAllNodes(hasContentDescription("Назад"))[0].performClick()
            tapText(string(R.string.user_fixes))
            waitForText("Доступ запрещён")
        }
    }

    /** The favourites among names that the panel shows as icons, left to right. */
    private fun favouritesShown(names: List<String>) = names
        .flatMap { name -> compose.onAllNodes(hasContentDescription(name)).fetchSemanticsNodes().map { name to it.boundsInRoot.left } }
        .sortedBy { it.second }.map { it.first }

    private fun inEditor(matcher: SemanticsMatcher) = compose.onAllNodes(matcher and hasAnyAncestor(isDialog()))[0]

    @Test
    fun theFavouritesEditorMovesAndDeletesFavouritesAndTheNextStartKeepsThat() {
        val names = listOf("Hit Radio Berlin", "Synth Wave 24", "Paris Pop")
        names.forEachIndexed { i, name ->
            FavoritesManager(context).addToFavorites(RadioStation("pop-0${i + 2}", name, favicon = "${stub.server.baseUrl}/pop-0${i + 2}/favicon.png"))
        }
        start().use {
            openPlayer()
            // The panel's icons: its list shows one station at a time
            tapDescribed(R.string.list)
            waitFor { favouritesShown(names) == names }
            tapDescribed(R.string.edit)
            waitForText(string(R.string.edit_favorites_title))
            // Hit Radio Berlin's row dragged two rows down in one drag, past Synth Wave 24 and Paris Pop
            val handles = compose.onAllNodes(hasContentDescription("Drag"))
            val row = handles[1].fetchSemanticsNode().boundsInRoot.top - handles[0].fetchSemanticsNode().boundsInRoot.top
            handles[0].performTouchInput {
                down(center)
                moveBy(Offset(0f, viewConfiguration.touchSlop))
                repeat(4) { moveBy(Offset(0f, row / 2)) }
                up()
            }
            // Synth Wave 24's checkbox, then delete
            inEditor(hasClickAction() and hasParent(hasAnyChild(hasText("Synth Wave 24")))).performClick()
            inEditor(hasContentDescription(string(R.string.delete))).performClick()
            waitFor { player().favorites.size == 2 }
            assertTrue(ShadowToast.getTextOfLatestToast() == context.getString(R.string.deleted_count, 1))
            inEditor(hasContentDescription(string(R.string.close))).performClick()
            waitFor { favouritesShown(names) == listOf("Paris Pop", "Hit Radio Berlin") }
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            waitForText(listening)
            tapDescribed(R.string.list)
            waitFor { favouritesShown(names) == listOf("Paris Pop", "Hit Radio Berlin") }
        }
    }
}

/**
 * The admin panel's delete toasts where its I/O resumes: on the main thread in the app, on an I/O worker under
 * the test's dispatcher, where a toast finds no looper. Here a toast needs none.
 */
@Implements(Toast::class)
class AnyThreadToast : ShadowToast() {
    @Implementation
    protected fun __constructor__(context: Context, looper: Looper?) {}
}
