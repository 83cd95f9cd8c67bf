package com.mivovo.ie.pair

import com.espressif.provisioning.ESPDevice
import kotlinx.coroutines.delay

/**
 * Waits, then sends the Wi-Fi credentials again with one try fewer left, if
 * the same device is still at that step.
 */
internal class PairingRefusedRetry(
    private val d: ESPDevice,
    private val ssid: String,
    private val password: String,
    private val left: Int,
) {
    suspend fun run() {
        delay(3000)
        // Identity check on the device object: once another device replaces it, this retry does
        // nothing.
        if (Pairing.device === d && Pairing._step.value == Pairing.Step.SendingWifi) Pairing.sendTry(ssid, password, left - 1)
    }
}
