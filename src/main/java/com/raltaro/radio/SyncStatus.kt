/*
 * Names the three states of a load: in progress, finished, or failed.
 */
package com.raltaro.radio

enum class SyncStatus {
    LOADING, SUCCESS, ERROR
}
