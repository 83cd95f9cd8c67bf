/*
 * Writes value to a characteristic using the default write type and yields a Boolean on either
 * branch. On Android 13 and later it passes the value directly and compares the status to SUCCESS.
 */
package com.mivovo.ie.net

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothStatusCodes
import android.os.Build

@Suppress("DEPRECATION")
private val WriteCharacteristicAction =
    { g: BluetoothGatt, ch: BluetoothGattCharacteristic, value: ByteArray ->
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            g.writeCharacteristic(ch, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) ==
                BluetoothStatusCodes.SUCCESS
        else {
            // The older writeCharacteristic(ch) sends the write type and value stored on the
            // characteristic, so both must be set before the call.
            ch.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            ch.value = value
            g.writeCharacteristic(ch)
        }
    }
