/*
 * Callback choosing window 1, saved in mode 0 as from 1080 to 360 minutes (18:00 to 06:00).
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableIntState

internal class AutomationSheetWindowOne(private val window: MutableIntState) : () -> Unit {
    override fun invoke() { window.intValue = 1 }
}
