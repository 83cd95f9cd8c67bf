package com.mivovo.ie.core

import com.mivovo.ie.net.Ble
import com.mivovo.ie.net.WifiNet
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withPermit

/**
 * Called with the tail of a unit's id. With no Wi-Fi network, the first saved unit whose id
 * ends with it and has no bluetooth link is checked again at once, one check per unit at a time.
 */
internal object StartTailHandler : (String) -> Unit {
    override fun invoke(tail: String) {
        // Only runs while no Wi-Fi network is up.
        if (WifiNet.network != null) return
        val d = HomeStore.data.value.devices
            .firstOrNull { it.id.endsWith(tail, ignoreCase = true) && !Ble.linked(it.id) } ?: return
        DeviceHub.askedAt.remove(d.id)
        // add returns false while a check for this unit is running, so repeated tails start
        // nothing new.
        if (DeviceHub.inFlight.add(d.id)) {
            DeviceHub.hubScope?.launch {
                // The finally clears the mark even if check throws or is cancelled, so a later
                // tail can start another.
                try { DeviceHub.front.withPermit { DeviceHub.check(d) } } finally { DeviceHub.inFlight.remove(d.id) }
            }
        }
    }
}
