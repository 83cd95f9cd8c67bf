/*
 * Closes renaming, saves the name locally, then sends it to the device in a coroutine.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState
import com.mivovo.ie.core.DeviceHub
import com.mivovo.ie.core.HomeStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun RenameDeviceAction(
    id: String,
    n: String,
    scope: CoroutineScope,
    renaming: MutableState<Boolean>,
    msg: MutableState<String?>
) {
    renaming.value = false
    // Saved locally, and sent to the device when reachable.
    HomeStore.renameDevice(id, n)
    scope.launch {
        val err = DeviceHub.send(id, "_name", n)
        // The local rename is not undone here on failure; only a message is shown.
        if (err != null) msg.value = "The device kept its old name: $err"
    }
}
