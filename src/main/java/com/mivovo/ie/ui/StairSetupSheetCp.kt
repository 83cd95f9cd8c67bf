/*
 * Writes "cp" into the shared sheet state; calling it again leaves the value unchanged.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

internal class StairSetupSheetCp(private val sheet: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        sheet.value = "cp"
    }
}
