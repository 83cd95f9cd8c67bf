/*
 * Callback choosing window 2, saved in mode 0 as from 360 to 1080 minutes (06:00 to 18:00).
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableIntState

internal class AutomationSheetWindowTwo(private val window: MutableIntState) : () -> Unit {
    override fun invoke() { window.intValue = 2 }
}
