/*
 * Tests MyServerApi's station queries against the server StubServerRule starts, each calling the
 * suspend API inside runBlocking. They cover the genre tree, genre pages ordered by votes,
 * sub-genre and country lists, and a country-genre lookup. That lookup falls back to radio-browser
 * and keeps answering the same once the server stops.
 */
package com.raltaro.radio

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StationServerTest {

    @get:Rule
    val stub = StubServerRule()

    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Test
    fun genreTreeAndGenrePagesGatheredByVotes() = runBlocking {
        val api = MyServerApi(context)
        assertEquals(listOf("Dance", "Synthpop"), api.getGenresTree()["Pop"])
        val pop = api.getAllStationsForGenre("Pop")
        assertEquals(21, pop.size)
        // The whole genre comes back sorted by votes, highest first, and the page from offset 10
        // equals that list past its first 10, so pages follow the same order.
        assertEquals(pop.sortedByDescending { it.votes }, pop)
        assertEquals(pop.drop(10).map { it.name }, api.getStationsByGenre("Pop", offset = 10).map { it.name })
        assertEquals(listOf("Classic Rock Radio", "Rock Antenne Süd", "Rock 'n' Roll Paris", "Broken Rock Stream"),
            api.getStationsBySubGenre("Rock", "Classic Rock").map { it.name })
    }

    @Test
    fun countryPagesAndSubGenreGroups() = runBlocking {
        val api = MyServerApi(context)
        assertEquals(9, api.getStationsByCountry("de").size)
        val page2 = api.getStationsByCountryAndGenreFull("DE", "Pop", offset = 0)!!
        assertEquals(4, page2.total)
        val groups = api.getCountryStations("RU").getOrThrow()
        // Groups come in the order listed, so groups[2] is Russian Pop.
        assertEquals(listOf("Chanson", "Hard Rock", "Russian Pop"), groups.map { it.genre })
        assertEquals(listOf("Русское Радио Тест", "Поп Москва"), groups[2].stations.map { it.name })
    }

    @Test
    fun countryGenreFallsBackToRadioBrowserAndIsKeptOffline() = runBlocking {
        // The own server has no "metal" genre; radio-browser finds it among the tags.
        val found = MyServerApi(context).getStationsByCountryAndGenre("DE", "metal")
        assertEquals(listOf("Metal Keller"), found!!.map { it.name })
        // With the server stopped, the same query returns the earlier result, while FR, never
        // fetched before, comes back empty.
        stub.server.stop()
        assertEquals(found, MyServerApi(context).getStationsByCountryAndGenre("DE", "metal"))
        assertTrue(MyServerApi(context).getStationsByCountry("FR").isEmpty())
    }
}
