package com.raltaro.radio

import androidx.car.app.model.MessageTemplate
import androidx.car.app.testing.ScreenController
import androidx.car.app.testing.TestCarContext
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AndroidAutoTest {

    private val carContext = TestCarContext.createCarContext(ApplicationProvider.getApplicationContext())

    @Test
    fun errorScreenShowsItsMessage() {
        val screen = ErrorAutoScreen(carContext, "no player")
        val controller = ScreenController(screen).moveToState(Lifecycle.State.RESUMED)
        screen.invalidate()
        val template = controller.templatesReturned.single() as MessageTemplate
        assertEquals("no player", template.message.toString())
        assertEquals(carContext.getString(R.string.error), template.title.toString())
    }
}
