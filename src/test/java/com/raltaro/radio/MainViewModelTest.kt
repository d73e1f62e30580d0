/*
 * Drives MainViewModel under Robolectric against a stub server and checks its state flows after
 * start-up, filtering, sub-genre modes, paging, search, recents, genre order, refresh, offline and
 * failing servers. Each test builds a view model, calls its methods, and then waits with until for
 * the flows to settle, since the view model finishes its work on the main looper. Persistence is
 * checked by building a second MainViewModel on the same application and reading what it loads.
 * defaults empties the saved settings shared through DataStore before every test.
 */
package com.raltaro.radio

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.raltaro.radio.data.RadioStation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {

    /**
     * An instance rule, so each test gets its own server; stopping it in the last test touches no
     * other test.
     */
    @get:Rule
    val stub = StubServerRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Same application as the view models, so what it saves is what a new view model reads at
     * start-up.
     */
    private val storage = StorageManager(app)

    // Settings live in one DataStore for the whole run: each test starts from the defaults.
    @Before
    fun defaults() {
        storage.saveActiveGenres(emptyList())
        storage.saveGenreOrder(emptyList())
        storage.saveRecentStations(emptyList())
        storage.saveFavoriteSubGenres(emptyList())
    }

    /**
     * Polls until check holds, failing after 30 seconds of wall-clock time.
     */
    private fun until(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            // idle runs only the tasks due now; it does not move the looper's clock, unlike the
            // idleFor call in the refresh test.
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            if (System.currentTimeMillis() > end) fail("timed out")
            // The sleep gives the background requests to the stub server time to finish between
            // polls.
            Thread.sleep(10)
        }
    }

    // A view model whose start-up load has ended.
    private fun started(): MainViewModel = MainViewModel(app).also { vm -> until { vm.isDataLoaded.value && !vm.isLoading.value } }

    private fun names(stations: List<RadioStation>) = stations.map { it.name }

    @Test
    fun startUpShowsFreshCachedGenresElseLoadsThemFromTheServers() {
        // A saved genres cache is taken at start-up: isFromCache is true and Pop's row holds just
        // the one cached station.
        storage.saveGenresCache(listOf(GenreStations("Pop", listOf(RadioStation("c1", "Cached Pop")))))
        val cached = started()
        assertTrue(cached.isFromCache.value)
        assertEquals(listOf("Cached Pop"), names(cached.stationsByGenre.value.single { it.genre == "Pop" }.stations))

        // With the cache gone, the next view model loads its rows from the server.
        storage.clearGenresCache()
        val loaded = started()
        val rows = loaded.stationsByGenre.value
        // The stand-in server's first page holds 20 stations.
        assertEquals(20, rows.single { it.genre == "Pop" }.stations.size)
        // News has no station anywhere: its row is kept, empty.
        assertTrue(rows.single { it.genre == "News" }.stations.isEmpty())
    }

    @Test
    fun filtersByGenreByCountryAndAll() {
        val vm = started()
        // The server has four Russian stations, so the list settles at size 4.
        vm.filterByGenre("Russian", "all", 0)
        until { vm.stations.value.size == 4 }
        assertEquals("Russian", vm.selectedGenre.value)

        vm.filterByGenre("Jazz", "all", 0)
        // Jazz comes back grouped by country: each group's genre field holds a country code that
        // its stations' countrycode must match.
        until { vm.isGroupedByCountry.value && !vm.isLoading.value }
        val jazz = vm.groupedStationsByCountry.value.filter { it.stations.isNotEmpty() }
        assertTrue(jazz.isNotEmpty() && jazz.all { group -> group.stations.all { it.countrycode == group.genre } })

        vm.filterByCountry("DE", "all", 0)
        // A country filter gives genre rows again, every station in them from DE.
        until { vm.stationsByGenre.value.any { it.genre == "Rock" } && !vm.isLoading.value }
        assertTrue(vm.stationsByGenre.value.all { row -> row.stations.all { it.countrycode == "DE" } })
        // The next start shows every genre again, not the country's rows.
        assertEquals(20, started().stationsByGenre.value.single { it.genre == "Pop" }.stations.size)

        vm.filterByGenre("All", "all", 0)
        until { vm.selectedGenre.value == "All" && !vm.isLoading.value }
        assertTrue(vm.stationsByGenre.value.any { it.genre == "Pop" })
    }

    @Test
    fun mainGenreSubGenreModesAndFavouriteSubGenres() {
        val vm = started()
        // Pop's first page is 20 stations; its Synthpop sub-genre has 4.
        vm.selectMainGenre("Pop")
        until { vm.stations.value.size == 20 }
        vm.selectSubGenre("Pop", "Synthpop")
        until { vm.selectedSubGenre.value == "Synthpop" && vm.stations.value.size == 4 }

        // The tree is waited for before switching to the all-sub-genres mode.
        vm.loadGenresTree()
        until { vm.genreTree.value.isNotEmpty() }
        vm.setSubGenreViewMode(MainViewModel.SubGenreViewMode.ALL_SUBGENRES)
        // Only sub-genres the app knows are shown: Dance, not Synthpop.
        until { vm.stationsByGenre.value.map { it.genre } == listOf("Dance") && vm.stations.value.isEmpty() }
        assertEquals(listOf("Dance"), vm.allSubGenres.value)
        // The Dance group holds 17 stations.
        assertEquals(17, vm.stationsByGenre.value.single().stations.size)

        vm.setSubGenreViewMode(MainViewModel.SubGenreViewMode.LIST)
        until { vm.stations.value.size == 20 && vm.stationsByGenre.value.isEmpty() }

        vm.toggleFavoriteSubGenre("Dance")
        vm.setSubGenreViewMode(MainViewModel.SubGenreViewMode.FAVORITES)
        // The groups saved on the way into the list come back.
        until { vm.stationsByGenre.value.map { it.genre } == listOf("Dance") }
        // A fresh view model reads the favourite back, so toggling saves it.
        assertEquals(listOf("Dance"), MainViewModel(app).favoriteSubGenres.value)
        // Toggling the lower-case name removes "Dance": the match ignores case.
        vm.toggleFavoriteSubGenre("dance")
        assertTrue(vm.favoriteSubGenres.value.isEmpty())
    }

    @Test
    fun loadMoreTakesThePageCacheAndAShortPageEndsPaging() {
        val vm = started()
        vm.filterByGenre("Russian", "all", 0)
        until { vm.stations.value.size == 4 && !vm.isLoading.value }
        // Four stations is a short page, so no further page is offered.
        assertFalse(vm.hasMoreStations("Russian", "all", 0))

        vm.selectMainGenre("Pop")
        until { vm.stations.value.size == 20 }
        vm.setSubGenreViewMode(MainViewModel.SubGenreViewMode.LIST)
        until { vm.stations.value.size == 20 && !vm.isLoading.value }
        // A cached page 1 for Pop: loadGenrePage appends it to the 20 already shown, 20 + 1 = 21,
        // without the server's page.
        storage.saveMainGenreStationsPageCache("Pop", 1, listOf(RadioStation("p21", "Cached Page")))
        vm.loadGenrePage("Pop", 0)
        until { vm.stations.value.size == 21 }
        assertEquals("Cached Page", vm.stations.value.last().name)
    }

    @Test
    fun topStationsAndSearch() {
        val vm = started()
        vm.loadTopStations()
        until { vm.stations.value.isNotEmpty() && !vm.isLoading.value }
        assertEquals("US Top 40", vm.stations.value.first().name)
        vm.searchStations("rock")
        // The search hits come back in this order.
        until { vm.stations.value.map { it.name } == listOf("Classic Rock Radio", "Hard Rock Hell", "Rock 'n' Roll Paris", "Rock Antenne Süd") }
        // A blank query shows the top list again, now from its cache.
        vm.searchStations(" ")
        until { vm.isFromCache.value && vm.stations.value.first().name == "US Top 40" }
    }

    @Test
    fun recentStationsNewestFirstKeptAndCleared() {
        val vm = started()
        vm.clearRecentStations()
        vm.addToRecentFast(RadioStation("a", "A"))
        vm.addToRecentFast(RadioStation("b", "B"))
        // Adding "a" again keeps one entry: A, B, A gives [a, b], not three.
        vm.addToRecentFast(RadioStation("a", "A"))
        assertEquals(listOf("a", "b"), vm.recentStations.value.map { it.stationuuid })
        // addToRecentFavorites moves "b" to the front and saves, as the fresh view model's [b, a]
        // shows.
        vm.addToRecentFavorites("b")
        assertEquals(listOf("b", "a"), MainViewModel(app).recentStations.value.map { it.stationuuid })
        vm.clearRecentStations()
        assertTrue(MainViewModel(app).recentStations.value.isEmpty())
    }

    @Test
    fun activeGenresTheirOrderAndReset() {
        val vm = started()
        // The unknown "Bogus", "All" and the second "Rock" are dropped, leaving [Rock, Jazz].
        vm.setActiveGenres(listOf("Rock", "Jazz", "Bogus", "All", "Rock"))
        assertEquals(listOf("Rock", "Jazz"), vm.activeGenres.value)
        until { vm.stationsByGenre.value.map { it.genre } == listOf("Rock", "Jazz") && vm.stationsByGenre.value.all { it.stations.isNotEmpty() } }
        vm.reorderGenres(listOf("Jazz", "Rock"))
        assertEquals(listOf("Jazz", "Rock"), vm.stationsByGenre.value.map { it.genre })
        // The order is saved: a new view model returns it.
        assertEquals(listOf("Jazz", "Rock"), MainViewModel(app).getGenreOrder())
        vm.resetGenreOrder()
        // Reset restores defaultGenreList as the active genres.
        assertEquals(defaultGenreList, vm.activeGenres.value)
        assertEquals(listOf("Rock"), vm.stationsByGenre.value.map { it.genre })
        // A start whose genres all load in the first pass ends its loading.
        storage.clearGenresCache()
        storage.saveActiveGenres(listOf("Rock", "Jazz"))
        val next = MainViewModel(app)
        until { next.stationsByGenre.value.count { it.stations.isNotEmpty() } >= 2 && !next.isLoading.value }
    }

    @Test
    fun refreshAllDataDropsTheCacheAndReloads() {
        val vm = started()
        storage.saveGenresCache(listOf(GenreStations("Pop", listOf(RadioStation("c1", "Old")))))
        vm.refreshAllData()
        // The refresh posts a notice first, then the reloaded Pop row of 20 replaces the cached
        // one-station row.
        until { vm.errorMessage.value == "Данные обновлены" }
        until { vm.stationsByGenre.value.find { it.genre == "Pop" }?.stations?.size == 20 }
        // Moving the clock two seconds lets the notice's delayed clearing run, so errorMessage is
        // null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertNull(vm.errorMessage.value)
    }

    @Test
    fun offlineShowsWhatIsCachedWithANotice() {
        val vm = started()
        vm.filterByGenre("Russian", "all", 0)
        until { vm.stations.value.size == 4 && !vm.isLoading.value }
        // Marked offline, loading more gives the cached-data notice and leaves the four stations
        // as they were.
        vm.updateNetworkStatus(false)
        assertFalse(vm.isNetworkAvailable.value)
        vm.loadMoreStations("Russian", "all", 0)
        until { vm.errorMessage.value == app.getString(R.string.no_internet_cached) }
        assertEquals(4, vm.stations.value.size)
    }

    @Test
    fun aGenreMissingOnTheOwnServerComesFromRadioBrowserAnEmptyOneSaysSo() {
        val vm = started()
        vm.setActiveGenres(listOf("Metal"))
        // Metal's only station here is Metal Keller.
        until { vm.stationsByGenre.value.find { it.genre == "Metal" }?.stations?.map { it.name } == listOf("Metal Keller") }

        vm.filterByGenre("Oldies", "all", 0)
        // Oldies has no stations, so the message names the genre and the list stays empty.
        until { vm.errorMessage.value == app.getString(R.string.no_stations_for_genre, "Oldies") }
        assertTrue(vm.stations.value.isEmpty())
    }

    @Test
    fun withEveryServerDownStartUpShowsEmptyDefaultGenres() {
        // Stopped before the view model is built, so every start-up request fails; each default
        // genre still gets a row, empty and not loading.
        stub.server.stop()
        val vm = MainViewModel(app)
        until { !vm.isLoading.value && vm.stationsByGenre.value.map { it.genre } == defaultGenreList }
        assertTrue(vm.stationsByGenre.value.all { it.stations.isEmpty() && !it.isLoading })
    }
}
