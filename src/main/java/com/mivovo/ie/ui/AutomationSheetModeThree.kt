/*
 * Callback setting mode to 3, which saves a leave home event with homeUser set.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableIntState

internal class AutomationSheetModeThree(private val mode: MutableIntState) : () -> Unit {
    override fun invoke() { mode.intValue = 3 }
}
