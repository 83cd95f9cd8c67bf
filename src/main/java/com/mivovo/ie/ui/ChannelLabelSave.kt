/*
 * Persists the edited name through HomeStore, keyed by device id and level key, then dismisses.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState
import com.mivovo.ie.core.Capability
import com.mivovo.ie.core.HomeStore
import com.mivovo.ie.core.SavedDevice

// Saves the channel's label and closes the sheet.
internal class ChannelLabelSave(
    private val device: SavedDevice,
    private val level: Capability.Level,
    private val onDismiss: () -> Unit,
    private val name: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Storing first means the sheet closes only after setLabel returns.
        HomeStore.setLabel(device.id, level.key, name.value); onDismiss()
    }
}
