/*
 * No-argument callback that turns the held flag on through setTimerDialogOn.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

internal class TimerDialogSetOnAction(
    private val on: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = setTimerDialogOn(on, true)
}
