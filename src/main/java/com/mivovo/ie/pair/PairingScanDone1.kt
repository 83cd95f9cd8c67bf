/*
 * Retries the Wi-Fi scan after a 2.5 s pause, counting down the attempts left.
 */
package com.mivovo.ie.pair

import com.espressif.provisioning.ESPDevice

import kotlinx.coroutines.delay

internal suspend fun scanDone(d: ESPDevice, left: Int) {
        delay(2_500L)
        if (Pairing.device !== d || Pairing._step.value !is Pairing.Step.ChooseWifi) return
        Pairing.scanTry(left - 1)
    }
