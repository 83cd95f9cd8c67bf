package com.mivovo.ie.core

import android.util.Log
import com.mivovo.ie.net.Ie1

// Registers the new device's key under the owning account. A phone that is not the owner
// also asks the device for an access of its own and, once it is granted, records that key.
internal suspend fun onPaired(me: String, h: String, device: SavedDevice) {
    try {
        // Keys go to the owner's account when one is set; otherwise this phone is the owner.
        val target: String = Sharing.ownerUid ?: me
        Sharing.keysMerge(h, target, mapOf(device.id to device.key))
        Sharing.noteKeys(target, mapOf(device.id to device.key))
        if (target != me) {
            val (accId, key) = Ie1.newAccess()
            // The new access key is recorded only when sendWrapped returns null for the add
            // request.
            if (DeviceHub.sendWrapped(device.id, "_acc") { n, k ->
                    "add:$accId:${Ie1.wrap(k, n, key)}:2:0"
                } == null
            ) {
                Sharing.keysMerge(h, me, mapOf(device.id to "$accId:${Sharing.hex(key)}:2"))
                Sharing.noteKeys(me, mapOf(device.id to "$accId:${Sharing.hex(key)}:2"))
            }
            // The raw access key is no longer needed once it has been sent and stored.
            key.fill(0)
        }
        Sharing.kick()
    } catch (e: Throwable) {
        // Any failure is only logged, including one after the keys were merged.
        Log.w("ie-share", "paired", e)
    }
}
