/*
 * Starts GATT service discovery and returns whether the request was started.
 */
package com.mivovo.ie.net

import android.bluetooth.BluetoothGatt

private val DiscoverServicesAction = { g: BluetoothGatt -> g.discoverServices() }
