package com.mivovo.ie.core

/** Stop the device hub before the home changes. */
private suspend fun stopForSwitch() = DeviceHub.stopForSwitch()
