package com.mivovo.ie.core

import kotlinx.coroutines.launch

/** The phone's Wi-Fi switched on or off. */
internal object WifiStateHandler : (Boolean) -> Unit {
    override fun invoke(up: Boolean) {
        // Work runs on the hub scope; nothing runs while hubScope is null.
        DeviceHub.hubScope?.launch { if (up) DeviceHub.wifiBack() else DeviceHub.wifiGone() }
    }
}
