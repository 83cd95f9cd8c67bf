/*
 * Carries out a confirmed remove or factory reset of one saved device, choosing between them by
 * what.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState
import com.mivovo.ie.core.DeviceHub
import com.mivovo.ie.core.HomeStore
import com.mivovo.ie.core.SavedDevice

internal class RemoveOrResetAction(
    private val what: String,
    private val d: SavedDevice,
    private val id: String,
    private val onRemoved: () -> Unit,
    private val confirm: MutableState<String?>,
    private val msg: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        confirm.value = null
        // Only the exact string "reset" resets; any other value removes.
        if (what == "reset") {
            msg.value = "Resetting ${d.name}…"
            // The handler then replaces the progress text with each non-null message factoryReset
            // reports.
            DeviceHub.factoryReset(id, ResetMessageHandler(msg))
        } else {
            HomeStore.removeDevice(id)
            onRemoved()
        }
    }
}
