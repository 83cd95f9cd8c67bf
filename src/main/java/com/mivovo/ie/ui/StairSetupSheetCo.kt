/*
 * Switches the shared sheet state to "co", so Compose readers of that state recompose.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

internal class StairSetupSheetCo(private val sheet: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        sheet.value = "co"
    }
}
