/*
 * Selects the "it" sheet by writing that key into the shared nullable sheet state.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

internal class StairSetupSheetIt(private val sheet: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        sheet.value = "it"
    }
}
