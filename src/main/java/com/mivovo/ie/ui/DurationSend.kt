package com.mivovo.ie.ui

import androidx.compose.runtime.MutableIntState

internal class DurationSend(
    private val send: ((String, String) -> Unit),
    private val k: String,
    private val dState: MutableIntState,
) : ((Int) -> Unit) {
    override fun invoke(p1: Int) {
        _StripCard3.invokeLambda28(dState, p1)
        // The sent value is inverted as 101 - p1, so 1 sends 100.
        send((k + "v"), (101 - p1).toString())
    }
}
