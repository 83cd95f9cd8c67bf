package com.mivovo.ie.core

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest

/** Watches our own live link; once it has stayed down for 1.5 seconds, linkGone runs. */
internal suspend fun watchLinkState() = LiveLink.connected.collectLatest { up ->
    if (!up) { delay(1500); DeviceHub.linkGone() }
}
