/*
 * Holds one app-wide Compose flag for preloading that starts true. setPreloading changes it, reset
 * restores true, and composables reading isPreloading recompose.
 */
package com.raltaro.radio

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf

object PreloadState {
    private val _isPreloading = mutableStateOf(true)
    val isPreloading: State<Boolean> get() = _isPreloading

    fun setPreloading(value: Boolean) {
        _isPreloading.value = value
    }

    fun reset() {
        _isPreloading.value = true
    }
}
