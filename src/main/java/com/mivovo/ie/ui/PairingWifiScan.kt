/*
 * A stateless singleton callback that forwards each call to Pairing.scanWifi().
 */
package com.mivovo.ie.ui

import com.mivovo.ie.pair.Pairing

private object PairingWifiScan : () -> Unit {
    override fun invoke() { Pairing.scanWifi() }
}
