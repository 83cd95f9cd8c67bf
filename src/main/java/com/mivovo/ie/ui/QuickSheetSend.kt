/*
 * Suspends until DeviceHub.send returns for this device, key and value, then stores that result in
 * err, replacing any earlier value.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState
import com.mivovo.ie.core.DeviceHub

private suspend fun quickSheetSend(
    id: String,
    k: String,
    v: String,
    err: MutableState<String?>
) {
    val ack = DeviceHub.send(id, k, v)
    err.value = ack
}
