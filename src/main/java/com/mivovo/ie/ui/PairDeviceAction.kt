/*
 * Starts pairing mode for one device after the user confirms, sending the command in a coroutine
 * and showing the outcome in msg.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState
import com.mivovo.ie.core.DeviceHub
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PairDeviceAction(
    private val scope: CoroutineScope,
    private val confirm: MutableState<String?>,
    private val id: String,
    private val msg: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Cleared before launching, so the dialog closes at once rather than after the device
        // replies.
        confirm.value = null
        scope.launch {
            // Put the device into pairing mode; a null reply means it was accepted.
            val r = DeviceHub.send(id, "_pair", "1")
            // A non-null reply is shown as it stands; only null shows the pairing notice.
            msg.value = r ?: "Pairing mode for 10 minutes. The device leaves the Wi-Fi until it is paired again."
        }
    }
}
