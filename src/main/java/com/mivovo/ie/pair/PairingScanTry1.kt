package com.mivovo.ie.pair

import com.espressif.provisioning.ESPDevice

import kotlinx.coroutines.delay

internal suspend fun scanTry(d: ESPDevice, seq: Int, left: Int) {
            // Safety net in case the SDK never calls back
            delay(20_000L)
            // After 20 s without a callback, no list is reported, as on failure.
            Pairing.scanDone(d, seq, null, left)
    }
