package com.raltaro.radio

import com.raltaro.radio.stubs.StubServer
import org.junit.rules.ExternalResource

/** Runs the stub server for one test and points the clients (radio.server) at it. */
class StubServerRule : ExternalResource() {
    val server = StubServer()
    private var previous: String? = null

    override fun before() {
        previous = System.getProperty("radio.server")
        System.setProperty("radio.server", server.start())
    }

    override fun after() {
        server.stop()
        previous?.let { System.setProperty("radio.server", it) } ?: System.clearProperty("radio.server")
    }
}
