package com.mivovo.ie.ui

import androidx.compose.runtime.MutableIntState

internal class DurationSend(
    private val send: ((String, String) -> Unit),
    private val k: String,
    private val dState: MutableIntState,
) : ((Int) -> Unit) {
    override fun invoke(duration: Int) {
        _StripCard3.setDuration(dState, duration)
        // The sent value is inverted as 101 - duration, so 1 sends 100.
        send((k + "v"), (101 - duration).toString())
    }
}
