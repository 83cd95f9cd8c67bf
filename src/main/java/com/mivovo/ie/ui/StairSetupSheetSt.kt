/*
 * Stores "st" in the shared sheet state, overwriting whatever key or null it held.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

internal class StairSetupSheetSt(private val sheet: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        sheet.value = "st"
    }
}
