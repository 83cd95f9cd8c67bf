/*
 * Callback setting mode to 0, the only mode that saves trigDev and window bounds.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableIntState

internal class AutomationSheetModeZero(private val mode: MutableIntState) : () -> Unit {
    override fun invoke() { mode.intValue = 0 }
}
