package com.mivovo.ie.core

import android.util.Log
import com.mivovo.ie.net.Ble
import com.mivovo.ie.net.CloudLink
import com.mivovo.ie.net.Ie1
import kotlinx.coroutines.flow.update

// A beacon was heard while the device is reached over the cloud or Bluetooth: check whether it
// answers on Wi-Fi at the beacon's address and, if so, mark it live there.
internal suspend fun probeDevice(b: Ie1.Beacon, away: String?, saved: SavedDevice) {
    try {
        // A null answer or a different id means it is not there.
        var there = Ie1.info(b.host)?.optString("id") == b.id
        Log.i("ie-net", "beacon ${b.id} at ${b.host} while on " +
            (if (CloudLink.isCloud(away)) "the cloud" else "Bluetooth") + ": Wi-Fi answers=$there")
        // Not answering yet: try to move it over to Wi-Fi first
        if (!there && away != null) there = DeviceHub.helloThenWifi(saved, away, b.host)
        if (there) {
            DeviceHub.seenAt[b.id] = System.currentTimeMillis()
            // Other fields of an existing entry are kept, and a new Live() is the base when there
            // is none.
            DeviceHub._live.update { m -> m + (b.id to (m[b.id] ?: Live()).copy(true, true, b.host, fw = b.fw, udp = b.udp)) }
            // Now on Wi-Fi, so the Bluetooth link can go
            if (Ble.isBle(away)) Ble.dropSoon(b.id)
        }
    } finally {
        // The probe mark is cleared even when the check throws.
        DeviceHub.lanProbe.remove(b.id)
    }
}
