/*
 * Holds one genre's stations with paging state, starting empty on page 1 and not loading.
 */
package com.raltaro.radio

import com.raltaro.radio.data.RadioStation

data class GenreStations(
    val genre: String,
    val stations: List<RadioStation> = emptyList(),
    val hasMore: Boolean = false,
    val currentPage: Int = 1,
    val isLoading: Boolean = false,
)
