/*
 * Callback setting trigOn to true, which the save stores whatever the mode.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

internal class AutomationSheetTrigOnTrue(private val trigOn: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { trigOn.value = true }
}
