package com.mivovo.ie.core

import kotlinx.coroutines.CoroutineScope

/** Stops the devices while switching accounts. */
internal suspend fun CoroutineScope.stopDevicesForSwitch() {
    // The whole stop is left to DeviceHub; nothing else runs here.
    DeviceHub.stopForSwitch()
}
