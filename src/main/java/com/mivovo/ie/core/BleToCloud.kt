package com.mivovo.ie.core

import android.util.Log
import com.mivovo.ie.net.Ble
import com.mivovo.ie.net.CloudLink
import com.mivovo.ie.net.Ie1

// If the cloud answers as this device while it is reached over Bluetooth, move it to the cloud
// and let the Bluetooth link go.
internal suspend fun bleToCloudJob(d: SavedDevice) {
    // The cloud address is derived from the device id alone.
    val cloudHost = CloudLink.hostOf(d.id)
    val cloudAnswer = Ie1.info(cloudHost)
    when {
        // A missing cloud answer never matches, and the move happens only while the live link is
        // Bluetooth.
        cloudAnswer?.optString("id") == d.id && Ble.isBle(DeviceHub.liveOf(d.id).host) -> {
            Log.i("ie-net", "${d.name}: Bluetooth -> the cloud (Wi-Fi, then cloud, then Bluetooth)")
            DeviceHub.toCloud(d)
            // Dropped only after the move to the cloud.
            Ble.dropSoon(d.id)
        }
    }
}
