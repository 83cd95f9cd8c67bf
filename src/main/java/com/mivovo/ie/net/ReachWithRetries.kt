/*
 * Returns the host for a device id, reusing an existing link if there is one. Otherwise it tries
 * to connect up to three times, waiting 6, 8 and then 10 seconds. Before each retry, the scan must
 * have heard the device again since the previous try began. If it has not, the heard entry is
 * dropped and null is returned.
 */
package com.mivovo.ie.net

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.util.Log
import kotlinx.coroutines.delay

private suspend fun reachWithRetries(id: String, dev: BluetoothDevice, ctx: Context): String? {
    if (Ble.linked(id)) {
        val host = Ble.hostOf(id)
        Ble.touch(id)
        return host
    }
    Ble.makeRoom()
    val key = id.takeLast(6).lowercase()
    var devTry = dev
    // Connect timeout for each try.
    var seenAt = 0L
    val waits = longArrayOf(6000, 8000, 10000)
    for (i in waits.indices) {
        val wait = waits[i]
        if (i > 0) {
            // Retry only while the scan still hears the device, and
            // use the device it was last heard as.
            if (!Ble.heardAgain(key, seenAt)) {
                Log.i("ie-ble", "reach $id: not heard since try $i, given up (switched off or gone)")
                Ble.heard.remove(key)
                return null
            }
            devTry = Ble.heard[key]?.first ?: devTry
        }
        // Taken before opening, so the next heardAgain check counts only sightings made after this
        // try started.
        seenAt = System.currentTimeMillis()
        val link = Ble.Link(ctx, id, devTry)
        val ok = link.open(wait)
        if (ok) {
            // The new link replaces any link stored for this id, and the displaced link is closed.
            Ble.links.put(id, link)?.close()
            Log.i("ie-ble", "reach $id: linked (try ${i + 1})")
            return Ble.hostOf(id)
        }
        Log.i("ie-ble", "reach $id: link failed (try ${i + 1}): ${link.why}")
        delay(400)
    }
    return null
}
