/*
 * Turns the device's Wi-Fi scan answer into one network per name, sorted strongest first, and
 * passes it, or null on failure, to Pairing.scanDone along with the device, sequence number and
 * attempts left it was built with.
 */
package com.mivovo.ie.pair

import com.espressif.provisioning.ESPDevice
import com.espressif.provisioning.WiFiAccessPoint
import com.espressif.provisioning.listeners.WiFiScanListener

import kotlinx.coroutines.launch

class PairingScanTry2 internal constructor(
    private val d: ESPDevice,
    private val seq: Int,
    private val left: Int
) : WiFiScanListener {
                override fun onWifiListReceived(wifiList: ArrayList<WiFiAccessPoint>?) {
                    // One entry per network name, taken from its strongest access point
                    val list = (wifiList ?: arrayListOf())
                        .filter { !it.wifiName.isNullOrBlank() }
                        .groupBy { it.wifiName }
                        .map { (name, aps) ->
                            val best = aps.maxBy { it.rssi }
                            // The !! cannot throw because null and blank names were removed above;
                            // the flag is true only when security equals 0.
                            Pairing.Network(name!!, best.rssi, best.security == 0)
                        }
                        .sortedByDescending { it.rssi }
                    Pairing.scope.launch { Pairing.scanDone(d, seq, list, left) }
                }
                override fun onWiFiScanFailed(e: Exception?) {
                    Pairing.scope.launch { Pairing.scanDone(d, seq, null, left) }
                }
    }
