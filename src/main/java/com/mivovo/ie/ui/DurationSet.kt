/*
 * Stores a new duration through _StripCard3.setDuration, sending nothing, unlike DurationSend.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableIntState

internal class DurationSet(
    private val dState: MutableIntState,
) : ((Int) -> Unit) {
    override fun invoke(duration: Int) {
        _StripCard3.setDuration(dState, duration)    }
}
