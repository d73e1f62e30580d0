package com.raltaro.radio

object Config {
    /**
     * A compile-time constant is copied into each use site, so callers must be recompiled after a
     * change.
     */
    const val ZIP_PASSWORD = "<zip-password>"

    /**
     * The address of one server on this machine that answers for every outside server (the system
     * property radio.server, e.g. "http://127.0.0.1:8080"). Unset, each client calls its own URL.
     */
    val SERVER_URL: String?
        get() = System.getProperty("radio.server")

    /**
     * The admin devices' ANDROID_IDs (the system property radio.admin.devices, comma-separated).
     * Unset, no device is an admin.
     */
    val ADMIN_DEVICES: List<String>
        get() = System.getProperty("radio.admin.devices")?.split(',')?.map { it.trim() } ?: emptyList()
}
