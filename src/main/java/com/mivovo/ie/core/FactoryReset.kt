package com.mivovo.ie.core

import com.mivovo.ie.net.Ble
import com.mivovo.ie.net.Ie1
import kotlinx.coroutines.delay

// Asks a saved device to reset itself and removes it from this phone once the reset went through.
// done gets null on success, or a message to show.
internal suspend fun factoryReset(id: String, done: (String?) -> Unit) {
    val d = HomeStore.device(id)
    // A device no longer saved counts as done, since there is nothing left to reset or remove.
    if (d == null) { done(null); return }
    // The live address wins over the saved one.
    val host = DeviceHub.liveOf(id).host ?: d.host
    if (host == null) { done("${d.name} is not found on this Wi-Fi yet."); return }
    // Only reset a host that answers as this device
    if (Ie1.info(host)?.optString("id") != id) {
        done("${d.name} does not answer, so it cannot be reset from here. Use its own button, or remove it from this phone."); return
    }
    when (val r = Ie1.set(d, host, "_reset", "RESET-$id")) {
        is Ie1.Result.Ok -> Unit
        Ie1.Result.NotPaired -> { done(DeviceHub.notPaired(d)); return }
        is Ie1.Result.Refused -> { done(r.reason); return }
        // The device is checked up to 4 times, 1.5 s apart (about 6 s). It is removed only if it
        // never answers as itself.
        Ie1.Result.Offline -> {
            // The reset may cut the connection; if the device still answers as itself a while
            // later, the reset did not happen.
            repeat(4) {
                delay(1500)
                if (Ie1.info(host)?.optString("id") == id) {
                    done("${d.name} did not answer. Try again.")
                    return
                }
            }
        }
        else -> Unit
    }
    // Bluetooth is dropped before the device is removed from this phone.
    if (Ble.isBle(host)) Ble.drop(id)
    HomeStore.removeDevice(id)
    done(null)
}
