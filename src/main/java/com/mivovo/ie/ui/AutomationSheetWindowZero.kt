/*
 * Callback clearing the window choice, so the save leaves from and to null.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableIntState

internal class AutomationSheetWindowZero(private val window: MutableIntState) : () -> Unit {
    override fun invoke() { window.intValue = 0 }
}
