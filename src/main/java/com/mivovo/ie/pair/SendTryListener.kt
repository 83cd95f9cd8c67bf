/*
 * Maps each provisioning callback of one send attempt onto the shared Pairing state, running every
 * handler through sendTryOn with this attempt's sequence number and device. A sent config moves
 * the step to SendingWifi, and an applied config moves it to Joining and starts a join watch. A
 * refused send or apply hands this attempt's ssid, password and left count to refused.
 * Device-reported wrong-password and network-not-found errors set failedOnce, post an interim
 * failure and start a quiet look, while other failures count as losing the device.
 */
package com.mivovo.ie.pair

import com.espressif.provisioning.ESPConstants
import com.espressif.provisioning.ESPDevice
import com.espressif.provisioning.listeners.ProvisionListener
import com.mivovo.ie.pair.Pairing.Step
import com.mivovo.ie.pair.Pairing._step
import com.mivovo.ie.pair.Pairing.fail
import com.mivovo.ie.pair.Pairing.failedOnce
import com.mivovo.ie.pair.Pairing.joined
import com.mivovo.ie.pair.Pairing.lostWhileJoining
import com.mivovo.ie.pair.Pairing.quietLook
import com.mivovo.ie.pair.Pairing.refused
import com.mivovo.ie.pair.Pairing.sendJob
import com.mivovo.ie.pair.Pairing.sendTryOn
import com.mivovo.ie.pair.Pairing.watchJoin

/**
 * The listener for one send attempt. Every callback runs through [sendTryOn]
 * with this attempt's sequence number and device.
 */
internal class SendTryListener(
    val seq: Int,
    val device: ESPDevice,
    val ssid: String,
    val password: String,
    val left: Int
) : ProvisionListener {

    /**
     * A failed session cancels the pending send job and ends pairing with a message to try
     * again.
     */
    override fun createSessionFailed(e: Exception?) {
        sendTryOn(seq, device) {
            sendJob?.cancel()
            com.mivovo.ie.pair.createSessionFailed()
        }
    }

    override fun wifiConfigSent() {
        // A late "sent" callback never moves the step back from Joining to SendingWifi.
        sendTryOn(seq, device) { if (_step.value != Step.Joining) _step.value = Step.SendingWifi }
    }

    override fun wifiConfigFailed(e: Exception?) =
        sendTryOn(seq, device) {
            refused(device, seq, ssid, password, left)
        }

    override fun wifiConfigApplied() {
        sendTryOn(seq, device) {
            // The pending send job is cancelled before the step becomes Joining and the 75-second
            // join watch starts.
            sendJob?.cancel()
            _step.value = Step.Joining
            watchJoin(75000L)
        }
    }

    override fun wifiConfigApplyFailed(e: Exception?) =
        sendTryOn(seq, device) {
            refused(device, seq, ssid, password, left)
        }

    /**
     * Success needs no extra work, so joined is passed straight to sendTryOn as the handler.
     */
    override fun deviceProvisioningSuccess() = sendTryOn(seq, device, ::joined)

    override fun onProvisioningFailed(e: Exception?) =
        sendTryOn(seq, device) {
            // Unlike the device-reported else branch below, this path cancels the send job before
            // reporting the loss.
            sendJob?.cancel()
            lostWhileJoining()
        }

    override fun provisioningFailedFromDevice(failureReason: ESPConstants.ProvisionFailureReason?) =
        sendTryOn(seq, device) {
            when (failureReason) {
                ESPConstants.ProvisionFailureReason.AUTH_FAILED -> {
                    failedOnce = true
                    fail("Wrong Wi-Fi password. Check it and send again.", interim = true)
                    quietLook()
                }
                ESPConstants.ProvisionFailureReason.NETWORK_NOT_FOUND -> {
                    failedOnce = true
                    fail(
                        "The device cannot find that Wi-Fi. It needs a 2.4 GHz network within reach.",
                        interim = true
                    )
                    quietLook()
                }
                else -> {
                    // Any other reason, or none, is treated as losing the device while joining.
                    lostWhileJoining()
                }
            }
        }
}
