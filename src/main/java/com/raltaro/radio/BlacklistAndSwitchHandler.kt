/*
 * A function object that forwards each track name unchanged to the wrapped callback.
 */
package com.raltaro.radio

class BlacklistAndSwitchHandler(
    private val onBlacklistAndSwitch: (String) -> Unit
) : (String) -> Unit {
    override fun invoke(trackName: String) {
        onBlacklistAndSwitch(trackName)
    }
}
