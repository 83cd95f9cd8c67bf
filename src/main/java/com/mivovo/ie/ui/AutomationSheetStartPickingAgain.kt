/*
 * Sets picking to true exactly as AutomationSheetStartPicking does; calling it twice changes
 * nothing.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

internal class AutomationSheetStartPickingAgain(private val picking: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { picking.value = true }
}
