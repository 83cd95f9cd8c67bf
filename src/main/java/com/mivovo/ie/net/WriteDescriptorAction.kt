/*
 * Writes v to a descriptor and yields a Boolean, choosing the API by Android version.
 */
package com.mivovo.ie.net

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattDescriptor
import android.os.Build

private val WriteDescriptorAction = { g: BluetoothGatt, d: BluetoothGattDescriptor, v: ByteArray ->
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) g.writeDescriptor(d, v) == android.bluetooth.BluetoothStatusCodes.SUCCESS
    else {
        // The older writeDescriptor(d) sends the descriptor's stored value, so v is stored first.
        @Suppress("DEPRECATION")
        run { d.value = v; g.writeDescriptor(d) }
    }
}
