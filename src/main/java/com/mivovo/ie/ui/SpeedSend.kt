/*
 * Stores a speed and sends it unchanged under key k plus "v"; unlike DurationSend, it does not
 * invert the value.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableIntState

internal class SpeedSend(
    private val send: ((String, String) -> Unit),
    private val k: String,
    private val spdState: MutableIntState,
) : ((Int) -> Unit) {
    override fun invoke(speed: Int) {
        setStripCardSpeed(spdState, speed)
        send((k + "v"), speed.toString())
    }
}
