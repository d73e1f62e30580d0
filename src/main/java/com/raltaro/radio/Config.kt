package com.raltaro.radio

object Config {
    /**
     * A compile-time constant is copied into each use site, so callers must be recompiled after a
     * change.
     */
    const val ZIP_PASSWORD = "<zip-password>"
}
