package com.mivovo.ie.ui

import androidx.compose.runtime.MutableIntState

internal class SpeedSend(
    private val send: ((String, String) -> Unit),
    private val k: String,
    private val spdState: MutableIntState,
) : ((Int) -> Unit) {
    override fun invoke(p1: Int) {
        // Same key and format as the live sender, but sent via send.
        setStripCardSpeed(spdState, p1)
        send((k + "v"), p1.toString())
    }
}
