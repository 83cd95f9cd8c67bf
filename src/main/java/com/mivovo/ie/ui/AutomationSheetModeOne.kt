/*
 * Callback setting mode to 1, so the save stores minute as atMinute.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableIntState

internal class AutomationSheetModeOne(private val mode: MutableIntState) : () -> Unit {
    override fun invoke() { mode.intValue = 1 }
}
