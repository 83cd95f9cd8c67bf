/*
 * Text-change callback that drops non-digit characters, keeps the first two, and passes them to
 * setTimerDialogSeconds.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

internal class TimerDialogSecondFilter(
    private val seconds: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        setTimerDialogSeconds(
            seconds,
            it.filter { c -> c.isDigit() }.take(2),
        )
    }
}
