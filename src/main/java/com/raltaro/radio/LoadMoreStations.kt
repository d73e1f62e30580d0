/*
 * Asks the view model to load more stations for the current genre.
 */
package com.raltaro.radio

suspend fun loadMoreStations(viewModel: MainViewModel) {
    viewModel.loadMoreStationsForCurrentGenre()
}
