/*
 * Callback that switches the held custom flag off when invoked.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

internal class ScheduleCardCustomOff(private val custom: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        custom.value = false
    }
}
