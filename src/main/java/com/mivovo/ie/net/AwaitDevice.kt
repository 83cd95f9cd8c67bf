/*
 * Suspends until Ble.heard holds a recent device for tail, checking every 150 ms.
 */
package com.mivovo.ie.net

import android.bluetooth.BluetoothDevice
import kotlinx.coroutines.delay

private suspend fun awaitDevice(tail: String, now: Long): BluetoothDevice {
    // Recent means heard at or after now minus 15000, and now is never advanced between checks.
    var d = Ble.heard[tail]?.takeIf { it.second >= now - 15_000 }?.first
    while (d == null) { delay(150); d = Ble.heard[tail]?.takeIf { it.second >= now - 15_000 }?.first }
    return d
}
