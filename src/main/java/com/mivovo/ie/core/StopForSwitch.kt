package com.mivovo.ie.core

/** Stop the device hub before the home changes. */
internal suspend fun stopForSwitch() = DeviceHub.stopForSwitch()
