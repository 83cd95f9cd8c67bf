/*
 * Converts the picker's hour and minute into minutes after midnight and passes them on; 7:30
 * becomes 450.
 */
package com.mivovo.ie.ui

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TimePickerState

@OptIn(ExperimentalMaterial3Api::class)
internal class TimePickAction(
    private val onPick: (Int) -> Unit,
    private val state: TimePickerState,
) : () -> Unit {
    override fun invoke() {
        onPick(state.hour * 60 + state.minute)
    }
}
