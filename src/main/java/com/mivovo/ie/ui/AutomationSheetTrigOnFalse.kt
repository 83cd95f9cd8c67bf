/*
 * Callback setting trigOn to false; the save stores trigOn in every mode.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

internal class AutomationSheetTrigOnFalse(private val trigOn: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { trigOn.value = false }
}
