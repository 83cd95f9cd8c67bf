/*
 * Points the shared sheet state at "ld", replacing any previously selected key.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

internal class StairSetupSheetLd(private val sheet: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        sheet.value = "ld"
    }
}
