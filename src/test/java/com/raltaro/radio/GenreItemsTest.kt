package com.raltaro.radio

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.raltaro.radio.data.RadioStation
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GenreItemsTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    @After
    fun tearDown() {
        RadioPlayerManagerHolder.getInstance()?.release()
        RadioPlayerManagerHolder.clear()
    }

    @Test
    fun hierarchyModeTogglesAFavouriteSubGenreAndTheCloseButtonAsksToResetIt() {
        RadioPlayerManagerHolder.initialize(app)
        val rpm = RadioPlayerManagerHolder.getOrCreateInstance()!!
        val model = MainViewModel(app)
        val toggled = mutableListOf<String>()
        val hierarchy = mutableStateOf(true)
        val resetGenre = mutableStateOf("")
        val resetName = mutableStateOf("")
        val resetCode = mutableStateOf("")
        val confirm = mutableStateOf(false)
        val genres = mutableStateOf(listOf(GenreStations("DE", listOf(RadioStation(stationuuid = "de-01", name = "Berlin Jazz")))))
        compose.setContent {
            val sizes = rememberAdaptedSizes()
            val info = rememberDeviceInfo()
            LazyColumn {
                addGenreItems(genres, "Jazz", listOf("de"), { toggled += it }, "k", false, model, rpm, null, "Jazz", false,
                    sizes, info, hierarchy, resetGenre, resetName, resetCode, confirm)
            }
        }

        // A favourite sub-genre's toggle carries the favourite's description
        compose.onNodeWithContentDescription("Сбросить").performClick()
        assertEquals(listOf("DE"), toggled)
        compose.onNodeWithContentDescription(app.getString(R.string.subgenres_remove_favorite)).performClick()
        assertTrue(confirm.value)
        assertEquals(listOf("Jazz", "Germany", "DE"), listOf(resetGenre.value, resetName.value, resetCode.value))

        // Outside hierarchy mode the section has no favourite toggle
        hierarchy.value = false
        compose.waitForIdle()
        assertTrue(compose.onAllNodesWithContentDescription("Сбросить").fetchSemanticsNodes().isEmpty())
    }
}
