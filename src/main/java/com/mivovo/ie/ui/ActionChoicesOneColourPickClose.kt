/*
 * Reports a picked colour the same way as ActionChoicesOneColourPick, but first closes the sheet
 * by setting its state to false.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState
import com.mivovo.ie.core.Capability
import com.mivovo.ie.core.SavedDevice

internal class ActionChoicesOneColourPickClose(
    private val onPick: (String, String, String) -> Unit,
    private val c: Capability,
    private val sheet: MutableState<Boolean>,
    private val d: SavedDevice,
) : (Int) -> Unit {
    override fun invoke(colour: Int) {
        // The sheet flag is cleared before onPick runs. If onPick throws, the sheet is still
        // closed.
        sheet.value = false
        onPick(c.key, hex6(colour), actionChoicesName(d, c) + ": " + colourName(colour))
    }
}
