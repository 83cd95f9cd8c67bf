/*
 * Text-change callback that drops non-digit characters, keeps the first four, and passes them to
 * setTimerDialogMinutes.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

internal class TimerDialogMinuteFilter(
    private val minutes: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        setTimerDialogMinutes(
            minutes,
            it.filter { c -> c.isDigit() }.take(4),
        )
    }
}
