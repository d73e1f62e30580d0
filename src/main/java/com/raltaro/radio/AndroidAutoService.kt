package com.raltaro.radio

import androidx.car.app.CarAppService
import androidx.car.app.Session
import androidx.car.app.SessionInfo
import androidx.car.app.validation.HostValidator

/**
 * Service Android Auto
 */
class AndroidAutoService : CarAppService() {

    /**
     * N'accepte que les hôtes de la liste d'exemple fournie par la bibliothèque Car App.
     */
    override fun createHostValidator(): HostValidator =
        HostValidator.Builder(applicationContext)
            .addAllowedHosts(androidx.car.app.R.array.hosts_allowlist_sample)
            .build()

    /**
     * Every call creates a new AndroidAutoSession; sessionInfo is ignored, so every session type
     * gets the same kind of session.
     */
    override fun onCreateSession(sessionInfo: SessionInfo): Session {
        return AndroidAutoSession()
    }
}
