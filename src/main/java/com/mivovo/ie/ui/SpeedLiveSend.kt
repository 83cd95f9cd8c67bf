/*
 * Stores a speed and passes it unchanged, as a decimal string under key k plus "v", to the live
 * callback.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableIntState

internal class SpeedLiveSend(
    private val live: ((String, String) -> Unit),
    private val k: String,
    private val spdState: MutableIntState,
) : ((Int) -> Unit) {
    override fun invoke(speed: Int) {
        setStripCardSpeed(spdState, speed)
        live((k + "v"), speed.toString())
    }
}
