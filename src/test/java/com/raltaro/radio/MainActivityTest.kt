package com.raltaro.radio

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// MainActivity as the app starts, on the stand-in servers.
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val stub = StubServerRule()

    private val context: Application = ApplicationProvider.getApplicationContext()

    @After
    fun clearStore() = runBlocking { context.dataStore.edit { it.clear() }; Unit }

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

    private fun waitForText(text: String) =
        compose.waitUntil(60_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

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
            try { waitForText("Sunny Pop FM") } finally { println("SCREEN0 " + screenText().joinToString(" | ")) }
            val shown = screenText()
            println("SCREEN " + shown.joinToString(" | "))
            assertTrue(shown.any { it.contains("Pop") })
            assertTrue(StorageManager(context).isPrivacyPolicyAccepted())
        }
    }
}
