/*
 * Callback setting mode to 2, which saves an arrive home event with homeUser set.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableIntState

internal class AutomationSheetModeTwo(private val mode: MutableIntState) : () -> Unit {
    override fun invoke() { mode.intValue = 2 }
}
