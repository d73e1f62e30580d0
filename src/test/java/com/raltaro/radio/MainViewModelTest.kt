package com.raltaro.radio

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.raltaro.radio.data.RadioStation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {

    @get:Rule
    val stub = StubServerRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val storage = StorageManager(app)

    private fun until(check: () -> Boolean) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    // A view model whose start-up load has ended.
    private fun started(): MainViewModel = MainViewModel(app).also { vm -> until { vm.isDataLoaded.value && !vm.isLoading.value } }

    private fun names(stations: List<RadioStation>) = stations.map { it.name }

    @Test
    fun startUpShowsFreshCachedGenresElseLoadsThemFromTheServers() {
        storage.saveGenresCache(listOf(GenreStations("Pop", listOf(RadioStation("c1", "Cached Pop")))))
        val cached = started()
        assertTrue(cached.isFromCache.value)
        assertEquals(listOf("Cached Pop"), names(cached.stationsByGenre.value.single { it.genre == "Pop" }.stations))

        storage.clearGenresCache()
        val loaded = started()
        val rows = loaded.stationsByGenre.value
        // The stand-in server's first page holds 10 stations.
        assertEquals(10, rows.single { it.genre == "Pop" }.stations.size)
        // News has no station anywhere: its row is kept, empty.
        assertTrue(rows.single { it.genre == "News" }.stations.isEmpty())
    }

    @Test
    fun filtersByGenreByCountryAndAll() {
        val vm = started()
        vm.filterByGenre("Russian", "all", 0)
        until { vm.stations.value.size == 4 }
        assertEquals("Russian", vm.selectedGenre.value)

        vm.filterByGenre("Jazz", "all", 0)
        until { vm.isGroupedByCountry.value && !vm.isLoading.value }
        val jazz = vm.groupedStationsByCountry.value.filter { it.stations.isNotEmpty() }
        assertTrue(jazz.isNotEmpty() && jazz.all { group -> group.stations.all { it.countrycode == group.genre } })

        vm.filterByCountry("DE", "all", 0)
        until { vm.stationsByGenre.value.any { it.genre == "Rock" } && !vm.isLoading.value }
        assertTrue(vm.stationsByGenre.value.all { row -> row.stations.all { it.countrycode == "DE" } })

        vm.filterByGenre("All", "all", 0)
        until { vm.selectedGenre.value == "All" && !vm.isLoading.value }
        assertTrue(vm.stationsByGenre.value.any { it.genre == "Pop" })
    }

    @Test
    fun mainGenreSubGenreModesAndFavouriteSubGenres() {
        val vm = started()
        vm.selectMainGenre("Pop")
        until { vm.stations.value.size == 10 }
        vm.selectSubGenre("Pop", "Synthpop")
        until { vm.selectedSubGenre.value == "Synthpop" && vm.stations.value.size == 4 }

        vm.loadGenresTree()
        until { vm.genreTree.value.isNotEmpty() }
        vm.setSubGenreViewMode(MainViewModel.SubGenreViewMode.ALL_SUBGENRES)
        // Only sub-genres the app knows are shown: Dance, not Synthpop.
        until { vm.stationsByGenre.value.map { it.genre } == listOf("Dance") && vm.stations.value.isEmpty() }
        assertEquals(listOf("Dance"), vm.allSubGenres.value)
        assertEquals(8, vm.stationsByGenre.value.single().stations.size)

        vm.setSubGenreViewMode(MainViewModel.SubGenreViewMode.LIST)
        until { vm.stations.value.size == 10 && vm.stationsByGenre.value.isEmpty() }

        vm.toggleFavoriteSubGenre("Dance")
        vm.setSubGenreViewMode(MainViewModel.SubGenreViewMode.FAVORITES)
        // The groups saved on the way into the list come back.
        until { vm.stationsByGenre.value.map { it.genre } == listOf("Dance") }
        assertEquals(listOf("Dance"), MainViewModel(app).favoriteSubGenres.value)
        vm.toggleFavoriteSubGenre("dance")
        assertTrue(vm.favoriteSubGenres.value.isEmpty())
    }
}
