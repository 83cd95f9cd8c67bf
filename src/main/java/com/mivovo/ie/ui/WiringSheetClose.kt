/*
 * Closes the wiring sheet by passing the device, the prefix, the dismiss callback and the name
 * state on to closeWiringSheet, which does all the work.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState
import com.mivovo.ie.core.SavedDevice

internal class WiringSheetClose(
    private val d: SavedDevice,
    private val prefix: String,
    private val onDismiss: () -> Unit,
    private val nameState: MutableState<String>,
) : () -> Unit {
    override fun invoke() { closeWiringSheet(d, prefix, onDismiss, nameState) }
}
