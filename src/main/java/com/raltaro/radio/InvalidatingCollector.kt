/*
 * Calls invalidate on the screen for each emitted pair, ignoring the pair's content.
 */
package com.raltaro.radio

import kotlinx.coroutines.flow.FlowCollector

private class InvalidatingCollector(
    private val screen: GenreCountriesAutoScreen
) : FlowCollector<Pair<String?, Boolean>> {
    override suspend fun emit(value: Pair<String?, Boolean>) {
        screen.invalidate()
    }
}
