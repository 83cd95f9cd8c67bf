/*
 * Requests an MTU of 247 and returns whether the request was accepted.
 */
package com.mivovo.ie.net

import android.bluetooth.BluetoothGatt

private val RequestMtuAction = { g: BluetoothGatt -> g.requestMtu(247) }
