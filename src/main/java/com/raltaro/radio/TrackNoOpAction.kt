package com.raltaro.radio

/**
 * An action that holds a track but does nothing when invoked.
 */
class TrackNoOpAction(
    private val track: TrackHistory
) : () -> Unit {
    override fun invoke() { /* No-op */ }
}
