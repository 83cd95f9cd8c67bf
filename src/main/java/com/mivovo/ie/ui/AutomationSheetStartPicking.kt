/*
 * Callback that sets the shared picking flag to true; repeat calls change nothing.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

internal class AutomationSheetStartPicking(private val picking: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { picking.value = true }
}
