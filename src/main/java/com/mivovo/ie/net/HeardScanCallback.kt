/*
 * Keeps BLE scan results only for devices whose name starts with "ie-" and whose manufacturer data
 * under id 741 passes Ble.offersControl. Each match records the device, time and signal strength
 * under its id. Ble.onHeard is called only when Ble.fresh had nothing for that id.
 */
package com.mivovo.ie.net

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.util.Log

internal class HeardScanCallback : ScanCallback() {
    override fun onScanResult(callbackType: Int, r: ScanResult) {
        val rec = r.scanRecord ?: return; val n = rec.deviceName ?: return
        if (!n.startsWith("ie-")) return
        if (!Ble.offersControl(rec.getManufacturerSpecificData(741))) return
        // The id is the lowercased text after the last dash, so "ie-Hall-A1B2" gives "a1b2".
        val id = n.substringAfterLast('-').lowercase()
        val firstSeen = Ble.fresh(id) == null
        if (firstSeen) Log.i("ie-ble", "heard $n rssi ${r.rssi}")
        Ble.heard[id] = r.device to System.currentTimeMillis(); Ble.rssiOf[id] = r.rssi
        if (firstSeen) Ble.onHeard?.invoke(id)
    }
    override fun onScanFailed(errorCode: Int) { Log.w("ie-ble", "scan failed: $errorCode") }
}
