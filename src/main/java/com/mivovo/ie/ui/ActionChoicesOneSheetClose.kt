/*
 * Hides the sheet by setting its Boolean state to false, and does nothing else.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

internal class ActionChoicesOneSheetClose(
    private val sheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        sheet.value = false
    }
}
