/*
 * Shows the sheet by setting its Boolean state to true, and does nothing else.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

internal class ActionChoicesOneSheetOpen(
    private val sheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        sheet.value = true
    }
}
