/*
 * No-argument callback that turns the held flag off through setTimerDialogOn.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

internal class TimerDialogSetOffAction(
    private val on: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = setTimerDialogOn(on, false)
}
