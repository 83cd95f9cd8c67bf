package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState
import com.mivovo.ie.core.DeviceHub

// Sends a command and stores the returned error (null on success).
internal suspend fun sendDeviceCommand(id: String, k: String, v: String, errState: MutableState<String?>) {
    // Suspends until DeviceHub replies; a success clears any earlier error.
    val e = DeviceHub.send(id, k, v)
    errState.value = e
}
