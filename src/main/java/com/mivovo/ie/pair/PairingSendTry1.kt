package com.mivovo.ie.pair

import com.espressif.provisioning.ESPDevice

import kotlinx.coroutines.delay

/**
 * A changed sendSeq, device or step makes this timer stale, so it does nothing.
 */
internal suspend fun sendTry(seq: Int, d: ESPDevice, ssid: String, pass: String, left: Int) {
        delay(25_000L)
        // No answer in time while still sending counts as a refusal
        if (seq != Pairing.sendSeq || Pairing.device !== d || Pairing._step.value != Pairing.Step.SendingWifi) return
        Pairing.refused(d, seq, ssid, pass, left)
    }
